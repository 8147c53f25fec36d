/*
 * Copies the customer whose name is Template into customer id 0. It copies that customer's device
 * groups, then its visible managed objects other than the two OmaDm types, and for each object its
 * OS links, a customer link, its type-specific child rows and its properties. doMigrate drives the
 * run. Before copying, it deletes every existing customer-0 object and the rows that depend on it,
 * child tables before their parents. Copying runs in passes: all object rows are inserted first
 * and old-to-new id pairs are collected in templateToMtaRcsIds, then type-specific rows are copied
 * with references rewritten through that map, then properties. Each helper prepares its own JDBC
 * statement on the shared connection, logs and rethrows failures, and closes what it opened.
 */
package de.selbenor.templatemtamigration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Migrate Template customer to RCSManagedObjects which are available for every
 * (m)ta
 * 
 * 
 */

/*
 ****** Tabellenabhängigkeiten beim MTA Upgrade ********
 *
 *	[backupconfig] --> rcsmanagedobject
 *	[clientcommand] --> rcsmanagedobject
 *	[clientcommandparameter] --> clientcommand
 *	[file] --> rcsmanagedobject
 *	[rcsmanagedobjectproperty] --> rcsmanagedobject
 *	[rcsobjectosrel] --> rcsmanagedobject
 *	[servercommand] --> rcsmanagedobject
 *	[servercommandparameter] --> servercommand
 *	[taskbundletask] --> rcsmanagedobject
 *	[taskbundletaskproperty] --> taskbundletask
 *	[winmobileprofile] --> rcsmanagedobject
 *	[winmobileprofiletemplate] --> rcsmanagedobject
 */

public class TemplateCustomerMigrationTool {

	/**
	 * lower(name) makes the match case-insensitive, so Template, TEMPLATE and template all
	 * qualify; if several customers match, getCustomerTemplateId keeps only the first row
	 * returned.
	 */
	private static final String STATEMENT_GET_TEMPLATE_CUST_ID = "SELECT customerid FROM customer WHERE lower(name)='template'";

	/**
	 * Customer id 0 is the fixed target of the whole migration; clearing its groups before
	 * copyDeviceGroups inserts new ones means a second run replaces the groups instead of doubling
	 * them.
	 */
	private static final String STATMENT_DELETE_MTA_DEVICE_GROUPS = "DELETE FROM devicegroup WHERE customerid=0";

	/**
	 * A single INSERT ... SELECT copies name and description of every group of the bound customer,
	 * with customerid forced to 0; the group key is not listed, so the database assigns new keys.
	 */
	private static final String STATEMENT_COPY_DEVICE_GROUPS = "INSERT INTO devicegroup (customerid,name,description) SELECT 0, name, description FROM devicegroup WHERE customerid=?";

	/**
	 * Copies exactly one object row per execution, forcing customerid to 0; rcsobjectid is left
	 * out so the database generates it, and copyRcsMosToMta reads it back as a generated key.
	 * BaseRCSObjectID and PrevRCSObjectID are copied as they stand.
	 */
	private static final String STATEMENT_COPY_RCS_MOS = "INSERT INTO rcsmanagedobject (customerid, internalname, internalversion, name, version, rcsobjecttype, invisible, BaseRCSObjectID, PrevRCSObjectID, Description) SELECT 0,internalname, internalversion, name, version, rcsobjecttype, invisible, BaseRCSObjectID, PrevRCSObjectID, Description FROM rcsmanagedobject where rcsobjectid=?";

	/**
	 * Shared suffix that limits a DELETE to rows whose foreignid points at an object of customer
	 * 0; it only fits tables whose link column is named foreignid.
	 */
	private static final String RCS_MO_DELETE_CONDITION = " WHERE foreignid in (SELECT rcsobjectid FROM rcsmanagedobject WHERE customerid=0)";

	/**
	 * Placeholder token that deleteFromTable replaces with a concrete table name.
	 */
	private static final String DELETE_TEMPLATE_REPLACE_TARGET = "__TABLE_NAME__";
	/**
	 * For example deleteFromTable("winmobileprofile") turns this into DELETE FROM winmobileprofile
	 * WHERE foreignid in (SELECT rcsobjectid FROM rcsmanagedobject WHERE customerid=0).
	 */
	private static final String DELETE_FROM_TABLE_TEMPLATE = "DELETE FROM " + DELETE_TEMPLATE_REPLACE_TARGET + RCS_MO_DELETE_CONDITION;
	/**
	 * Parameters hang off commands, not objects, so they are found through two levels: parameter
	 * commandid to clientcommand, and clientcommand foreignid to a customer-0 object. This must
	 * run while the clientcommand rows still exist, or the subquery matches nothing.
	 */
	private static final String DELETE_CCPARAMS = "DELETE FROM clientcommandparameter WHERE commandid in (select commandid from clientcommand " + RCS_MO_DELETE_CONDITION + ")";
	/**
	 * Properties and OS links use an rcsobjectid column rather than foreignid, so they get their
	 * own statements instead of the table template.
	 */
	private static final String DELETE_RCSMOPROPS = "DELETE FROM rcsmanagedobjectproperty where rcsobjectid in (select rcsobjectid from rcsmanagedobject where customerid=0)";
	private static final String DELETE_RCSMOOSREL = "DELETE FROM rcsobjectosrel where rcsobjectid in (select rcsobjectid from rcsmanagedobject where customerid=0)";
	/**
	 * Same two-level lookup as for client command parameters, and it must likewise run before the
	 * servercommand rows are deleted.
	 */
	private static final String DELETE_SCPARAMS = "DELETE FROM servercommandparameter WHERE commandid in (select commandid from servercommand " + RCS_MO_DELETE_CONDITION + ")";
	/**
	 * Task properties are reached through their task, so this has to precede deleting the
	 * taskbundletask rows.
	 */
	private static final String DELETE_TTP = "DELETE FROM taskbundletaskproperty WHERE TaskBundleTaskID in (select TaskBundleTaskID from taskbundletask " + RCS_MO_DELETE_CONDITION + ")";
	/**
	 * Removes the customer links of customer-0 objects; it must run before DELETE_RCSMO, since
	 * afterwards the subquery would find no ids.
	 */
	private static final String DELETE_CUSTREL = "DELETE FROM rcsobjectcustomerrel WHERE RCSObjectID in (SELECT rcsobjectid FROM rcsmanagedobject WHERE customerid=0)";
	/**
	 * Final step of deleteAllMtaPackages, run only after all dependent tables have been cleared.
	 */
	private static final String DELETE_RCSMO = "DELETE FROM rcsmanagedobject WHERE customerid=0";

	/**
	 * invisible=0 restricts the migration to visible objects; the type is read as well so that
	 * doMigrate can choose the type-specific copy.
	 */
	private static final String GET_RCS_MO_WITH_TYPE = "SELECT rcsobjectid, RCSObjectType FROM rcsmanagedobject WHERE customerid=? AND invisible=0";
	/**
	 * The customer id 0 is fixed in the SQL, so only the object id is bound.
	 */
	private static final String INSERT_INTO_RCSCUSTOM_REL = "INSERT INTO rcsobjectcustomerrel (rcsobjectid, customerid) VALUES (?, 0)";
	/**
	 * Reads the OS ids linked to one template object, which doMigrate then re-inserts for the new
	 * object id.
	 */
	private static final String GET_OS_REL = "SELECT osid FROM rcsobjectosrel WHERE rcsobjectid=?";
	private static final String INSERT_INTO_RCSOS_REL = "INSERT INTO rcsobjectosrel (rcsobjectid, osid) VALUES (?, ?)";

	/**
	 * The winmobile, file and backup selects may return several rows, but their copy helpers use
	 * only the first.
	 */
	private static final String SELECT_WINMOBILE_PROFILE = "SELECT value FROM winmobileprofile WHERE ForeignID=?";
	private static final String COPY_WINMOBILE_PROFILE = "INSERT INTO winmobileprofile (ForeignID, Value) VALUES (?, ?)";

	private static final String SELECT_WINMOBILE_PROFILE_TEMPLATE = "SELECT value FROM winmobileprofiletemplate WHERE ForeignID=?";
	private static final String COPY_WINMOBILE_PROFILE_TEMPLATE = "INSERT INTO winmobileprofiletemplate (ForeignID, Value) VALUES (?, ?)";

	/**
	 * Square brackets quote the identifier file, used both as table name and column name.
	 */
	private static final String SELECT_FILE = "SELECT [File], Size, MimeType FROM [file] where RCSObjectID=?";
	private static final String COPY_FILE = "INSERT INTO [file] (RCSObjectID, [File], Size, MimeType) VALUES (?, ?, ?, ?)";

	private static final String SELECT_BACKUP_CONFIG = "SELECT Value FROM backupconfig WHERE ForeignID=?";
	private static final String COPY_BACKUP_CONFIG = "INSERT INTO backupconfig (ForeignID, Value) VALUES (?, ?)";

	/**
	 * copyTaskBundle always binds transitionID, the eighth parameter, to NULL.
	 */
	private static final String COPY_TASKBUNDLE_TASK = "INSERT INTO taskbundletask (foreignID, name, position, predecessorCondition, wizardType, rcsObjectID, enforce, transitionID) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
	/**
	 * taskbundletaskid is read only to look up the task's properties; the copied task gets a new
	 * generated key.
	 */
	private static final String SELECT_TASKBUNLDE_TASKS = "SELECT taskbundletaskid, foreignID, name, position, predecessorCondition, wizardType, rcsObjectID, enforce, transitionID FROM taskbundletask where foreignID=?";

	/**
	 * taskBundleTaskPropertyID is read but not written back; the insert lets the database generate
	 * the key.
	 */
	private static final String SELECT_TASKBUNDLE_TASK_PROPERTY = "SELECT taskBundleTaskPropertyID, taskBundleTaskID, PropertyKey, Value FROM taskbundletaskproperty WHERE TaskBundleTaskID=?";
	private static final String COPY_TASKBUNDLE_TASK_PROPERTY = "INSERT INTO taskbundletaskproperty (TaskBundleTaskID, PropertyKey, Value) VALUES (?, ?, ?)";

	/**
	 * commandID is selected so that the command's parameters can be loaded; COPY_CLIENT_COMMAND
	 * leaves it out so a new key is generated.
	 */
	private static final String SELECT_CLIENT_COMMAND = "SELECT commandID, position, type, foreignID, name FROM clientcommand WHERE foreignID=?";
	private static final String COPY_CLIENT_COMMAND = "INSERT INTO clientcommand (position, type, foreignID, name) VALUES (?, ?, ?, ?)";

	private static final String SELECT_CLIENT_COMMAND_PARAM = "SELECT commandID, position, name, textValue, numericValue FROM clientcommandparameter WHERE commandID=?";
	private static final String COPY_CLIENT_COMMAND_PARAMS = "INSERT INTO clientcommandparameter(commandID, position, name, textValue, numericValue) VALUES (?, ?, ?, ?, ?)";

	private static final String SELECT_SERVER_COMMAND = "SELECT commandID, position, type, foreignID, name FROM servercommand WHERE foreignID=?";
	private static final String COPY_SERVER_COMMAND = "INSERT INTO servercommand (position, type, foreignID, name) VALUES (?, ?, ?, ?)";

	private static final String SELECT_SERVER_COMMAND_PARAM = "SELECT commandID, position, name, textValue, numericValue FROM servercommandparameter WHERE commandID=?";
	private static final String COPY_SERVER_COMMAND_PARAM = "INSERT INTO servercommandparameter(commandID, position, name, textValue, numericValue) VALUES (?, ?, ?, ?, ?)";

	private static final String SELECT_RCSMO_PROPERTIES = "SELECT rcsObjectID, propertyKey, value FROM rcsmanagedobjectproperty WHERE rcsObjectID=?";
	private static final String COPY_RCSMO_PROPERTIES = "INSERT INTO rcsmanagedobjectproperty(rcsObjectID, propertyKey, value) VALUES (?, ?, ?)";

	/**
	 * Supplied by the caller and used for every statement; this class neither commits nor closes
	 * it, so transaction handling and lifetime are up to the caller.
	 */
	private Connection databaseCon = null;

	/**
	 * Maps each template object id to the id of its copy under customer 0. doMigrate fills it in
	 * the first pass, and the command and task-bundle copies read it to rewrite references to
	 * other objects; it is null until doMigrate reaches that point.
	 */
	private Map<Integer, Integer> templateToMtaRcsIds;

	public TemplateCustomerMigrationTool(Connection databaseCon) {
		super();
		this.databaseCon = databaseCon;
	}

	/**
	 * copy rcs managed objects (except osmp related stuff) of the customer
	 * "Template" to customerid 0, replacing the existing ones there
	 * 
	 * @return id of the template customer, or null if it was not found
	 * @throws Exception
	 */
	public Integer doMigrate() throws Exception {

		// get customerid where customername is template
		Integer templateId = getCustomerTemplateId();

		// Runs before the null check, so a missing template customer prints "copy from customer id
		// null" followed by the message below.
		System.out.println("copy from customer id " + templateId);

		// Nothing has been written yet at this point, so returning null leaves the database as it
		// was.
		if (null == templateId) {
			System.out.println("could not find id for customer \"Template\"");
			return null;
		}

		// copy deviceGroups
		copyDeviceGroups(templateId);

		// Deletion must come before any objects are copied, because every delete selects by
		// customerid=0 and would also remove freshly inserted copies.
		deleteAllMtaPackages();

		// Keys are template object ids and values their RCSObjectType; the OmaDm types have
		// already been filtered out.
		Map<Integer, String> templateIdToType = selectTemplateRcsMos(templateId);

		templateToMtaRcsIds = new HashMap<Integer, Integer>();
		// First pass: every object row is copied and its id pair recorded before any child rows.
		// Commands and task bundles can refer to any other template object, and HashMap iteration
		// order is unspecified, so the map has to be complete before the second pass reads it.
		for (Integer rcsMoId : templateIdToType.keySet()) {
			// copy rcsmos
			Integer newId = copyRcsMosToMta(rcsMoId, templateIdToType.get(rcsMoId));

			// copy os rel
			for (Integer osId : selectOsRel(rcsMoId)) {
				// The OS links are read from the template object but inserted under the new id
				// returned just above.
				insertOsRel(newId, osId);
			}

			// insert customer rel
			insertCustomerRel(newId);

			// The pair is stored after the links have been written, so the map holds only objects
			// whose base rows are already in place.
			templateToMtaRcsIds.put(rcsMoId, newId);
		}

		// Second pass: type names are compared case-insensitively and each object takes at most
		// one branch. File and IphoneProfile share the file table. Types with no branch keep only
		// the base row, OS links, customer link and properties.
		for (Integer rcsMoId : templateIdToType.keySet()) {
			String type = templateIdToType.get(rcsMoId);

			if ("BackupConfig".equalsIgnoreCase(type)) {
				System.out.println("copy backup config");
				copyBackupConfig(rcsMoId, templateToMtaRcsIds.get(rcsMoId));
				continue;
			}

			if ("File".equalsIgnoreCase(type) || "IphoneProfile".equalsIgnoreCase(type)) {
				System.out.println("copy file");
				copyFile(rcsMoId, templateToMtaRcsIds.get(rcsMoId));
				continue;
			}

			if ("ServerCommand".equalsIgnoreCase(type)) {
				System.out.println("copy server command");
				copyServerCommand(rcsMoId, templateToMtaRcsIds.get(rcsMoId));
				continue;
			}

			if ("WinMobileProfile".equalsIgnoreCase(type)) {
				System.out.println("copy win mobile profile");
				copyWinMobileProfile(rcsMoId, templateToMtaRcsIds.get(rcsMoId));
				continue;
			}

			if ("WinMobileProfileTemplate".equalsIgnoreCase(type)) {
				System.out.println("copy win mobile profile template");
				copyWinMobileProfileTemplate(rcsMoId, templateToMtaRcsIds.get(rcsMoId));
				continue;
			}

			if ("ClientCommand".equalsIgnoreCase(type)) {
				System.out.println("copy client command");
				copyClientCommand(rcsMoId, templateToMtaRcsIds.get(rcsMoId));
				continue;
			}

			if ("TaskBundle".equalsIgnoreCase(type)) {
				System.out.println("copy task bundle");
				copyTaskBundle(rcsMoId, templateToMtaRcsIds.get(rcsMoId));
				continue;
			}
		}

		// Third pass: properties are copied for every mapped object, whatever its type.
		for (Integer tmpId : templateToMtaRcsIds.keySet()) {
			System.out.println("copy rcs mo property");
			copyRcsMoProperty(tmpId, templateToMtaRcsIds.get(tmpId));
		}

		// A non-null return means the copy ran to the end; any failure on the way is thrown
		// instead.
		return templateId;
	}

	/**
	 * Reads every property row of one object into memory; copyRcsMoProperty then overwrites
	 * rcsObjectID before inserting.
	 */
	private List<RcsMoProperty> selectRcsMoProperties(Integer templateId) throws Exception {
		List<RcsMoProperty> props = new ArrayList<RcsMoProperty>();
		PreparedStatement stmt = null;
		ResultSet result = null;

		try {
			stmt = this.databaseCon.prepareStatement(SELECT_RCSMO_PROPERTIES, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			stmt.setInt(1, templateId);
			result = stmt.executeQuery();
			while (result.next()) {
				RcsMoProperty prop = new RcsMoProperty();
				prop.setValue(result.getString("value"));
				prop.setRcsObjectID(result.getInt("rcsObjectID"));
				prop.setPropertyKey(result.getString("propertyKey"));
				props.add(prop);
			}
		} catch (Exception e) {
			System.err.println("could not select rcs mo properties");
			throw e;
		} finally {
			// Close failures are only printed and not thrown, so they cannot hide the exception
			// rethrown from the catch block; all helpers below follow the same pattern.
			if (null != stmt) {
				try {
					stmt.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			if (null != result) {
				try {
					result.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}

		return props;
	}

	/**
	 * The full list is loaded first, so the select's statement is closed before any insert runs;
	 * each property then gets its own prepared insert.
	 */
	private void copyRcsMoProperty(Integer templateId, Integer mtaId) throws Exception {
		List<RcsMoProperty> props = selectRcsMoProperties(templateId);

		for (RcsMoProperty prop : props) {
			PreparedStatement stmt = null;
			// Rebinds the property to the copied object; key and value are copied unchanged.
			prop.setRcsObjectID(mtaId);
			try {
				stmt = this.databaseCon.prepareStatement(COPY_RCSMO_PROPERTIES);
				stmt.setInt(1, prop.getRcsObjectID());
				stmt.setString(2, prop.getPropertyKey());
				stmt.setString(3, prop.getValue());
				stmt.executeUpdate();
			} catch (Exception e) {
				System.err.println("could not copy rcs mo property");
				throw e;
			} finally {
				if (null != stmt) {
					try {
						stmt.close();
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * For each template command: insert a copy under mtaId, read the new commandID from the
	 * generated keys, then insert the command's parameters under that new id. Parameters must
	 * follow their command because they need its generated key.
	 */
	private void copyServerCommand(Integer templateId, Integer mtaId) throws Exception {
		List<RcsMoServerCommand> templateServerCommands = selectServerCommand(templateId);
		for (RcsMoServerCommand command : templateServerCommands) {
			command.setForeignID(mtaId);
			PreparedStatement stmt = null;
			ResultSet generatedKeys = null;
			try {
				stmt = this.databaseCon.prepareStatement(COPY_SERVER_COMMAND, Statement.RETURN_GENERATED_KEYS);
				stmt.setInt(1, command.getPosition());
				stmt.setInt(2, command.getType());
				stmt.setInt(3, command.getForeignID());
				stmt.setString(4, command.getName());
				stmt.executeUpdate();
				Integer newCommandId = null;
				generatedKeys = stmt.getGeneratedKeys();
				// One row is inserted, so at most one key comes back; the loop keeps the last one
				// seen.
				while (generatedKeys.next()) {
					newCommandId = generatedKeys.getInt(1);
				}

				for (RcsMoServerCommandParam param : command.getParams()) {
					param.setCommandID(newCommandId);
					// A non-null numericValue is treated as an object id and translated through
					// the map. For example, with 42→108 in templateToMtaRcsIds, a parameter value
					// of 42 is written as 108, and an id that is not in the map comes back from
					// get as null and is stored as NULL.
					if (param.getNumericValue() != null) {
						param.setNumericValue(templateToMtaRcsIds.get(param.getNumericValue()));
					}
					copyServerCommandParam(param);
				}
			} catch (Exception e) {
				System.err.println("could not copy server command");
				throw e;
			} finally {
				if (null != stmt) {
					try {
						stmt.close();
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
				if (null != generatedKeys) {
					try {
						generatedKeys.close();
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Expects commandID to already hold the new command's key, as set by copyServerCommand.
	 */
	private void copyServerCommandParam(RcsMoServerCommandParam param) throws Exception {
		PreparedStatement stmt = null;
		try {
			stmt = this.databaseCon.prepareStatement(COPY_SERVER_COMMAND_PARAM);
			stmt.setInt(1, param.getCommandID());
			stmt.setInt(2, param.getPosition());
			stmt.setString(3, param.getName());
			stmt.setString(4, param.getTextValue());
			// setInt takes a primitive, so a null Integer is bound with setNull instead of being
			// unboxed.
			if (param.getNumericValue() == null) {
				stmt.setNull(5, java.sql.Types.INTEGER);
			} else {
				stmt.setInt(5, param.getNumericValue());
			}
			stmt.executeUpdate();
		} catch (Exception e) {
			System.err.println("could not copy server command param");
			throw e;
		} finally {
			if (null != stmt) {
				try {
					stmt.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	private List<RcsMoServerCommandParam> selectServerCommandParams(Integer serverCommandId) throws Exception {
		List<RcsMoServerCommandParam> params = new ArrayList<RcsMoServerCommandParam>();
		PreparedStatement stmt = null;
		ResultSet result = null;
		try {
			stmt = this.databaseCon.prepareStatement(SELECT_SERVER_COMMAND_PARAM, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			stmt.setInt(1, serverCommandId);
			result = stmt.executeQuery();
			while (result.next()) {
				RcsMoServerCommandParam param = new RcsMoServerCommandParam();
				param.setCommandID(result.getInt("commandID"));
				param.setPosition(result.getInt("position"));
				param.setName(result.getString("name"));
				param.setTextValue(result.getString("textValue"));
				// getInt returns 0 for SQL NULL, so NULL, 0 and negative values all become null
				// here and are neither remapped nor written as numbers later. For example NULL
				// gives 0 and then null, while 7 stays 7.
				int tmp = result.getInt("numericValue");
				param.setNumericValue(tmp > 0 ? tmp : null);
				params.add(param);
			}
		} catch (Exception e) {
			System.err.println("could not select server command parameter");
			throw e;
		} finally {
			if (null != stmt) {
				try {
					stmt.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			if (null != result) {
				try {
					result.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		return params;
	}

	/**
	 * Loads all commands of one object together with their parameters; copyServerCommand later
	 * changes foreignID on these objects before inserting.
	 */
	private List<RcsMoServerCommand> selectServerCommand(Integer rcsmoId) throws Exception {
		List<RcsMoServerCommand> commands = new ArrayList<RcsMoServerCommand>();
		PreparedStatement stmt = null;
		ResultSet result = null;
		try {
			stmt = this.databaseCon.prepareStatement(SELECT_SERVER_COMMAND, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			stmt.setInt(1, rcsmoId);
			result = stmt.executeQuery();
			while (result.next()) {
				RcsMoServerCommand command = new RcsMoServerCommand();
				command.setCommandID(result.getInt("commandID"));
				command.setPosition(result.getInt("position"));
				command.setType(result.getInt("type"));
				command.setForeignID(result.getInt("foreignID"));
				command.setName(result.getString("name"));
				// This runs a second query for each row while the outer result set is still open,
				// so the connection has to allow several open statements at once.
				command.setParams(selectServerCommandParams(command.getCommandID()));
				commands.add(command);
			}
		} catch (Exception e) {
			System.err.println("could not select server command");
			throw e;
		} finally {
			if (null != stmt) {
				try {
					stmt.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			if (null != result) {
				try {
					result.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		return commands;
	}

	/**
	 * Same flow as copyServerCommand for the client command tables: insert the command, take its
	 * generated key, then insert its parameters with numericValue remapped through
	 * templateToMtaRcsIds.
	 */
	private void copyClientCommand(Integer templateId, Integer mtaId) throws Exception {
		List<RcsMoClientCommand> templateClientCommands = selectClientCommand(templateId);
		for (RcsMoClientCommand command : templateClientCommands) {
			command.setForeignID(mtaId);
			PreparedStatement stmt = null;
			ResultSet generatedKeys = null;
			try {
				stmt = this.databaseCon.prepareStatement(COPY_CLIENT_COMMAND, Statement.RETURN_GENERATED_KEYS);
				stmt.setInt(1, command.getPosition());
				stmt.setInt(2, command.getType());
				stmt.setInt(3, command.getForeignID());
				stmt.setString(4, command.getName());
				stmt.executeUpdate();
				Integer newCommandId = null;
				generatedKeys = stmt.getGeneratedKeys();
				while (generatedKeys.next()) {
					newCommandId = generatedKeys.getInt(1);
				}

				// Parameters are inserted only after their command, since they need its new
				// commandID.
				for (RcsMoClientCommandParam param : command.getParams()) {
					param.setCommandID(newCommandId);
					if (param.getNumericValue() != null) {
						param.setNumericValue(templateToMtaRcsIds.get(param.getNumericValue()));
					}
					System.out.println("copy client command param " + param.getName());
					copyClientCommandParam(param);
				}
			} catch (Exception e) {
				System.err.println("could not copy client command");
				throw e;
			} finally {
				if (null != stmt) {
					try {
						stmt.close();
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
				if (null != generatedKeys) {
					try {
						generatedKeys.close();
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Expects commandID to already be the new command's key; a null numericValue is bound as SQL
	 * NULL.
	 */
	private void copyClientCommandParam(RcsMoClientCommandParam param) throws Exception {
		PreparedStatement stmt = null;
		try {
			stmt = this.databaseCon.prepareStatement(COPY_CLIENT_COMMAND_PARAMS);
			stmt.setInt(1, param.getCommandID());
			stmt.setInt(2, param.getPosition());
			stmt.setString(3, param.getName());
			stmt.setString(4, param.getTextValue());
			if (param.getNumericValue() == null) {
				stmt.setNull(5, java.sql.Types.INTEGER);
			} else {
				stmt.setInt(5, param.getNumericValue());
			}
			stmt.executeUpdate();
		} catch (Exception e) {
			System.err.println("could not copy client command param");
			throw e;
		} finally {
			if (null != stmt) {
				try {
					stmt.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	private List<RcsMoClientCommandParam> selectClientCommandParams(Integer clientCommandId) throws Exception {
		List<RcsMoClientCommandParam> params = new ArrayList<RcsMoClientCommandParam>();
		PreparedStatement stmt = null;
		ResultSet result = null;
		try {
			stmt = this.databaseCon.prepareStatement(SELECT_CLIENT_COMMAND_PARAM, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			stmt.setInt(1, clientCommandId);
			result = stmt.executeQuery();
			while (result.next()) {
				RcsMoClientCommandParam param = new RcsMoClientCommandParam();
				param.setCommandID(result.getInt("commandID"));
				param.setPosition(result.getInt("position"));
				param.setName(result.getString("name"));
				param.setTextValue(result.getString("textValue"));
				// As with server commands, NULL and non-positive values are folded into null.
				int tmp = result.getInt("numericValue");
				param.setNumericValue(tmp > 0 ? tmp : null);
				params.add(param);
			}
		} catch (Exception e) {
			System.err.println("could not select client command parameter");
			throw e;
		} finally {
			if (null != stmt) {
				try {
					stmt.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			if (null != result) {
				try {
					result.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		return params;
	}

	/**
	 * Loads the client commands of one object, each with its parameter list from a nested query.
	 */
	private List<RcsMoClientCommand> selectClientCommand(Integer rcsmoId) throws Exception {
		List<RcsMoClientCommand> commands = new ArrayList<RcsMoClientCommand>();
		PreparedStatement stmt = null;
		ResultSet result = null;
		try {
			stmt = this.databaseCon.prepareStatement(SELECT_CLIENT_COMMAND, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			stmt.setInt(1, rcsmoId);
			result = stmt.executeQuery();
			while (result.next()) {
				RcsMoClientCommand command = new RcsMoClientCommand();
				command.setCommandID(result.getInt("commandID"));
				command.setPosition(result.getInt("position"));
				command.setType(result.getInt("type"));
				command.setForeignID(result.getInt("foreignID"));
				command.setName(result.getString("name"));
				command.setParams(selectClientCommandParams(command.getCommandID()));
				commands.add(command);
			}
		} catch (Exception e) {
			System.err.println("could not select client command");
			throw e;
		} finally {
			if (null != stmt) {
				try {
					stmt.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			if (null != result) {
				try {
					result.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		return commands;
	}

	/**
	 * Expects taskBundleTaskID to already hold the new task's key, which copyTaskBundle sets
	 * before calling.
	 */
	private void copyTaskBundleTaskProperty(RcsMoTaskBundleTaskProperty prop) throws Exception {
		PreparedStatement stmt = null;
		try {
			stmt = this.databaseCon.prepareStatement(COPY_TASKBUNDLE_TASK_PROPERTY);
			stmt.setInt(1, prop.getTaskBundleTaskID());
			stmt.setString(2, prop.getPropertyKey());
			stmt.setString(3, prop.getValue());
			stmt.executeUpdate();
		} catch (Exception e) {
			System.err.println("could not copy task bundle task property");
			throw e;
		} finally {
			if (null != stmt) {
				try {
					stmt.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Each task is re-parented to mtaId, its referenced object is remapped, and it is inserted;
	 * its properties are then inserted under the task's generated key.
	 */
	private void copyTaskBundle(Integer templateId, Integer mtaId) throws Exception {
		List<RcsMoTaskBundleTask> templateTasks = selectTemplateTaskBundleTasks(templateId);
		for (RcsMoTaskBundleTask task : templateTasks) {
			task.setForeignID(mtaId);
			// A null rcsObjectID means the task refers to no object; otherwise, for example,
			// template id 15 mapped to 230 is written as 230.
			if (task.getRcsObjectID() != null) {
				task.setRcsObjectID(templateToMtaRcsIds.get(task.getRcsObjectID()));
			}
			PreparedStatement stmt = null;
			ResultSet generatedKeys = null;
			try {
				stmt = this.databaseCon.prepareStatement(COPY_TASKBUNDLE_TASK, Statement.RETURN_GENERATED_KEYS);
				stmt.setInt(1, task.getForeignID());
				stmt.setString(2, task.getName());
				stmt.setInt(3, task.getPosition());
				stmt.setString(4, task.getPredecessorCondition());
				stmt.setString(5, task.getWizardType());
				// setNull is needed because the id is an Integer that may be null.
				if (task.getRcsObjectID() == null) {
					stmt.setNull(6, java.sql.Types.INTEGER);
				} else {
					stmt.setInt(6, task.getRcsObjectID());
				}
				stmt.setInt(7, task.getEnforce());
				stmt.setNull(8, java.sql.Types.INTEGER);
				stmt.executeUpdate();
				generatedKeys = stmt.getGeneratedKeys();
				Integer newTaskbundleTaskId = null;
				// Only one row is inserted, so this yields that task's generated key.
				while (generatedKeys.next()) {
					newTaskbundleTaskId = generatedKeys.getInt(1);
				}

				// Properties loaded for the template task are rebound to the new task id before
				// insertion.
				for (RcsMoTaskBundleTaskProperty prop : task.getProps()) {
					prop.setTaskBundleTaskID(newTaskbundleTaskId);
					copyTaskBundleTaskProperty(prop);
				}
			} catch (Exception e) {
				System.err.println("could not copy task bundle");
				throw e;
			} finally {
				if (null != stmt) {
					try {
						stmt.close();
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
				if (null != generatedKeys) {
					try {
						generatedKeys.close();
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Loads all tasks whose foreignID is the given object, each with its property list from a
	 * nested query.
	 */
	private List<RcsMoTaskBundleTask> selectTemplateTaskBundleTasks(Integer rcsMoId) throws Exception {
		List<RcsMoTaskBundleTask> tasks = new ArrayList<RcsMoTaskBundleTask>();
		PreparedStatement stmt = null;
		ResultSet result = null;
		try {
			stmt = this.databaseCon.prepareStatement(SELECT_TASKBUNLDE_TASKS, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			stmt.setInt(1, rcsMoId);
			result = stmt.executeQuery();

			while (result.next()) {
				RcsMoTaskBundleTask bundle = new RcsMoTaskBundleTask();
				bundle.setTaskbundletaskid(result.getInt("taskbundletaskid"));
				bundle.setForeignID(result.getInt("foreignID"));
				bundle.setName(result.getString("name"));
				bundle.setPosition(result.getInt("position"));
				bundle.setPredecessorCondition(result.getString("predecessorCondition"));
				bundle.setWizardType(result.getString("wizardType"));
				// getInt returns 0 for SQL NULL, so a missing reference and 0 both become null,
				// which copyTaskBundle binds as NULL.
				int tmp = result.getInt("rcsObjectID");
				bundle.setRcsObjectID(tmp > 0 ? tmp : null);
				bundle.setEnforce(result.getInt("enforce"));

				// The stored transition id is discarded here, matching the NULL bound on insert.
				bundle.setTransitionID(null);
				bundle.setProps(selectTemplateTaskBundleTaskProps(bundle.getTaskbundletaskid()));

				tasks.add(bundle);
			}
		} catch (Exception e) {
			System.err.println("could not select task bundle tasks");
			throw e;
		} finally {
			if (null != stmt) {
				try {
					stmt.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			if (null != result) {
				try {
					result.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		return tasks;
	}

	/**
	 * Reads all properties of one template task by its id.
	 */
	private List<RcsMoTaskBundleTaskProperty> selectTemplateTaskBundleTaskProps(Integer taskId) throws Exception {
		List<RcsMoTaskBundleTaskProperty> props = new ArrayList<RcsMoTaskBundleTaskProperty>();
		PreparedStatement stmt = null;
		ResultSet result = null;
		try {
			stmt = this.databaseCon.prepareStatement(SELECT_TASKBUNDLE_TASK_PROPERTY, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			stmt.setInt(1, taskId);
			result = stmt.executeQuery();

			while (result.next()) {
				RcsMoTaskBundleTaskProperty prop = new RcsMoTaskBundleTaskProperty();
				prop.setTaskBundleTaskPropertyID(result.getInt("taskBundleTaskPropertyID"));
				prop.setTaskBundleTaskID(result.getInt("taskBundleTaskID"));
				prop.setPropertyKey(result.getString("propertyKey"));
				prop.setValue(result.getString("value"));
				props.add(prop);
			}

		} catch (Exception e) {
			System.err.println("could not select task bundle task properties");
			throw e;
		} finally {
			if (null != stmt) {
				try {
					stmt.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			if (null != result) {
				try {
					result.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}

		return props;
	}

	/**
	 * first() moves to the first row and reports whether one exists; it needs a scrollable result
	 * set, which is why the select asks for TYPE_SCROLL_SENSITIVE. Only that row's Value is
	 * copied, under mtaId, and with no row nothing is inserted.
	 */
	private void copyBackupConfig(Integer templateId, Integer mtaId) throws Exception {
		PreparedStatement stmt = null;
		PreparedStatement selectStmt = null;
		ResultSet result = null;
		try {
			selectStmt = this.databaseCon.prepareStatement(SELECT_BACKUP_CONFIG, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			selectStmt.setInt(1, templateId);
			result = selectStmt.executeQuery();
			if (result.first()) {
				stmt = this.databaseCon.prepareStatement(COPY_BACKUP_CONFIG);
				stmt.setInt(1, mtaId);
				stmt.setString(2, result.getString(1));
				stmt.executeUpdate();
			}
		} catch (Exception e) {
			System.err.println("could not copy back up config");
			throw e;
		} finally {
			if (null != stmt) {
				try {
					stmt.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			if (null != selectStmt) {
				try {
					selectStmt.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			if (null != result) {
				try {
					result.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Copies the first file row of the template object, if there is one: content read as a string,
	 * Size as an int and MimeType, re-keyed to mtaId.
	 */
	private void copyFile(Integer templateId, Integer mtaId) throws Exception {
		PreparedStatement stmt = null;
		PreparedStatement selectStmt = null;
		ResultSet result = null;
		try {
			selectStmt = this.databaseCon.prepareStatement(SELECT_FILE, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			selectStmt.setInt(1, templateId);
			result = selectStmt.executeQuery();
			if (result.first()) {
				stmt = this.databaseCon.prepareStatement(COPY_FILE);
				stmt.setInt(1, mtaId);
				stmt.setString(2, result.getString(1));
				stmt.setInt(3, result.getInt(2));
				stmt.setString(4, result.getString(3));
				stmt.executeUpdate();
			}
		} catch (Exception e) {
			System.err.println("could not copy file");
			throw e;
		} finally {
			if (null != selectStmt) {
				try {
					selectStmt.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			if (null != result) {
				try {
					result.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			if (null != stmt) {
				try {
					stmt.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Copies the first winmobileprofiletemplate value of the template object to mtaId; with no row
	 * nothing is written.
	 */
	private void copyWinMobileProfileTemplate(Integer templateId, Integer mtaId) throws Exception {
		PreparedStatement stmt = null;
		PreparedStatement selectStmt = null;
		ResultSet result = null;
		try {
			selectStmt = this.databaseCon.prepareStatement(SELECT_WINMOBILE_PROFILE_TEMPLATE, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			selectStmt.setInt(1, templateId);
			result = selectStmt.executeQuery();
			if (result.first()) {
				stmt = this.databaseCon.prepareStatement(COPY_WINMOBILE_PROFILE_TEMPLATE);
				stmt.setInt(1, mtaId);
				stmt.setString(2, result.getString(1));
				stmt.executeUpdate();
			}
		} catch (Exception e) {
			System.err.println("could not copy win mobile profile template");
			throw e;
		} finally {
			if (null != selectStmt) {
				try {
					selectStmt.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			if (null != result) {
				try {
					result.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			if (null != stmt) {
				try {
					stmt.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Copies the first winmobileprofile value of the template object to mtaId; with no row nothing
	 * is written.
	 */
	private void copyWinMobileProfile(Integer templateId, Integer mtaId) throws Exception {
		PreparedStatement stmt = null;
		PreparedStatement selectStmt = null;
		ResultSet result = null;
		try {
			selectStmt = this.databaseCon.prepareStatement(SELECT_WINMOBILE_PROFILE, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			selectStmt.setInt(1, templateId);
			result = selectStmt.executeQuery();
			if (result.first()) {
				stmt = this.databaseCon.prepareStatement(COPY_WINMOBILE_PROFILE);
				stmt.setInt(1, mtaId);
				stmt.setString(2, result.getString(1));
				stmt.executeUpdate();
			}
		} catch (Exception e) {
			System.err.println("could not copy win mobile profile");
			throw e;
		} finally {
			if (null != selectStmt) {
				try {
					selectStmt.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			if (null != result) {
				try {
					result.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			if (null != stmt) {
				try {
					stmt.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Adds one link from the given new object to customer 0; doMigrate calls it once per copied
	 * object.
	 */
	private void insertCustomerRel(Integer rcsMoId) throws Exception {
		PreparedStatement stmt = null;

		try {
			stmt = this.databaseCon.prepareStatement(INSERT_INTO_RCSCUSTOM_REL);
			stmt.setInt(1, rcsMoId);
			stmt.executeUpdate();
		} catch (Exception e) {
			System.err.println("could not insert customer rel entry");
			throw e;
		} finally {
			if (null != stmt) {
				try {
					stmt.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Inserts one OS link; doMigrate calls it once for each osid that selectOsRel returned for the
	 * template object.
	 */
	private void insertOsRel(Integer rcsMoId, Integer osId) throws Exception {
		PreparedStatement stmt = null;
		try {
			stmt = this.databaseCon.prepareStatement(INSERT_INTO_RCSOS_REL);
			stmt.setInt(1, rcsMoId);
			stmt.setInt(2, osId);
			stmt.executeUpdate();
		} catch (Exception e) {
			System.err.println("could not insert os rel entry");
			throw e;
		} finally {
			if (null != stmt) {
				try {
					stmt.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * A forward-only default statement is enough here because rows are read only with next().
	 */
	private List<Integer> selectOsRel(Integer rcsMoId) throws Exception {
		List<Integer> osIds = new ArrayList<Integer>();
		PreparedStatement stmt = null;
		ResultSet result = null;
		try {
			stmt = this.databaseCon.prepareStatement(GET_OS_REL);
			stmt.setInt(1, rcsMoId);
			result = stmt.executeQuery();
			while (result.next()) {
				osIds.add(result.getInt("osid"));
			}
		} catch (Exception e) {
			System.err.println("could not get os rel list");
			throw e;
		} finally {
			if (null != stmt) {
				try {
					stmt.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			if (null != result) {
				try {
					result.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}

		return osIds;
	}

	/**
	 * Returns a map from template object id to type for the customer's visible objects; keys come
	 * from rcsobjectid, so each object appears once.
	 */
	private Map<Integer, String> selectTemplateRcsMos(Integer templateId) throws Exception {

		Map<Integer, String> resultMap = new HashMap<Integer, String>();
		PreparedStatement stmt = null;
		ResultSet result = null;

		try {
			stmt = this.databaseCon.prepareStatement(GET_RCS_MO_WITH_TYPE, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			stmt.setInt(1, templateId);
			result = stmt.executeQuery();
			while (result.next()) {
				String type = result.getString("RCSObjectType");
				// OmaDmProfileTemplate and OmaDmProfile objects are left out, so they get no copy,
				// no map entry and no child rows.
				if ("OmaDmProfileTemplate".equalsIgnoreCase(type) || "OmaDmProfile".equalsIgnoreCase(type)) {
					// do not migrate osmp related stuff
				} else {
					resultMap.put(result.getInt("rcsobjectid"), type);
				}
			}
		} catch (Exception e) {
			System.err.println("could not get template rcs mos");
			throw e;
		} finally {
			if (null != stmt) {
				try {
					stmt.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

			if (null != result) {
				try {
					result.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}

		return resultMap;
	}

	/**
	 * Deletes the dependants of customer-0 objects, then the objects themselves, always clearing a
	 * child table before its parent: client command parameters before client commands, server
	 * command parameters before server commands, task properties before tasks, and customer links
	 * before rcsmanagedobject.
	 */
	private void deleteAllMtaPackages() throws Exception {
		System.out.println("delete");
		deleteFromTable("backupconfig");
		executeUpdateStatment(DELETE_CCPARAMS);
		deleteFromTable("clientcommand");
		// The file table links through rcsobjectid rather than foreignid, so it cannot use
		// deleteFromTable.
		executeUpdateStatment("DELETE FROM [file] WHERE rcsobjectid in (SELECT rcsobjectid FROM rcsmanagedobject WHERE customerid=0)");
		executeUpdateStatment(DELETE_RCSMOPROPS);
		executeUpdateStatment(DELETE_RCSMOOSREL);
		executeUpdateStatment(DELETE_SCPARAMS);
		deleteFromTable("servercommand");
		executeUpdateStatment(DELETE_TTP);
		deleteFromTable("taskbundletask");
		deleteFromTable("winmobileprofiletemplate");
		deleteFromTable("winmobileprofile");
		executeUpdateStatment(DELETE_CUSTREL);
		executeUpdateStatment(DELETE_RCSMO);

	}

	/**
	 * replaceFirst reads its first argument as a regular expression and the second as a
	 * replacement string; the token has no special characters, and the table names passed in are
	 * plain words without $ or backslash.
	 */
	private void deleteFromTable(String tableName) throws Exception {
		String statement = DELETE_FROM_TABLE_TEMPLATE.replaceFirst(DELETE_TEMPLATE_REPLACE_TARGET, tableName);
		executeUpdateStatment(statement);
	}

	/**
	 * Runs a complete SQL string on a plain Statement; callers pass only the constant statements
	 * of this class or ones built from them.
	 */
	private void executeUpdateStatment(String statement) throws Exception {
		Statement stmt = null;
		try {
			stmt = this.databaseCon.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			stmt.executeUpdate(statement);
		} catch (Exception e) {
			System.err.println("could not execute statement \"" + statement + "\"");
			throw e;
		} finally {
			if (null != stmt) {
				try {
					stmt.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Inserts one copy of the given object under customer 0 and returns the generated rcsobjectid;
	 * if the driver returns no key, the result stays null.
	 */
	private Integer copyRcsMosToMta(Integer rcsMoId, String type) throws Exception {
		System.out.println("copy rcs mo to MTA");
		PreparedStatement copyStatment = null;
		ResultSet generatedKeys = null;
		Integer newRcsMoId = null;
		try {
			copyStatment = this.databaseCon.prepareStatement(STATEMENT_COPY_RCS_MOS, Statement.RETURN_GENERATED_KEYS);
			copyStatment.setInt(1, rcsMoId);
			copyStatment.executeUpdate();

			generatedKeys = copyStatment.getGeneratedKeys();
			while (generatedKeys.next()) {
				newRcsMoId = generatedKeys.getInt(1);
			}

			System.out.println("generated rcsmo has id " + newRcsMoId);
		} catch (Exception e) {
			System.err.println("could not copy rcsmos to mta");
			throw e;
		} finally {
			if (null != copyStatment) {
				try {
					copyStatment.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

			if (null != generatedKeys) {
				try {
					generatedKeys.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}

		return newRcsMoId;
	}

	/**
	 * Deletes customer 0's device groups and copies the template's groups in one call; the delete
	 * must come first, or the groups copied here would be removed with the old ones.
	 */
	private void copyDeviceGroups(Integer templateId) throws Exception {
		System.out.println("copy template device groups");
		Statement deleteStmt = null;
		PreparedStatement copyStatment = null;
		try {
			deleteStmt = this.databaseCon.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			deleteStmt.executeUpdate(STATMENT_DELETE_MTA_DEVICE_GROUPS);

			copyStatment = this.databaseCon.prepareStatement(STATEMENT_COPY_DEVICE_GROUPS, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			copyStatment.setInt(1, templateId);
			copyStatment.executeUpdate();
		} catch (Exception e) {
			System.err.println("could not copy template device groups");
			throw e;
		} finally {
			if (null != deleteStmt) {
				try {
					deleteStmt.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

			if (null != copyStatment) {
				try {
					copyStatment.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}

	}

	/**
	 * Returns the customerid of the first row matching the template name, or null when there is
	 * none; first() needs the scrollable statement requested below.
	 */
	private Integer getCustomerTemplateId() throws Exception {

		Statement stmt = null;
		ResultSet result = null;
		Integer customerid = null;

		try {
			stmt = this.databaseCon.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			result = stmt.executeQuery(STATEMENT_GET_TEMPLATE_CUST_ID);
			if (result.first()) {
				customerid = result.getInt("customerid");
			}

		} catch (Exception e) {
			System.err.println("could not get template customer id");
			// Prints the stack trace here as well as rethrowing, so this failure is shown even if
			// the caller handles the exception silently.
			e.printStackTrace();
			throw e;
		} finally {
			if (null != result) {
				try {
					result.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

			if (null != stmt) {
				try {
					stmt.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		return customerid;
	}
}
