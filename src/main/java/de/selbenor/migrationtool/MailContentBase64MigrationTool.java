package de.selbenor.migrationtool;

import de.selbenor.base64.BASE64Decoder;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Turns Base64-encoded mail templates back into plain text in place: per customer in
 * customerproperty and per key in mdm_system. Content that is not Base64 is logged and left as it
 * is. A database error is logged and rethrown, so the caller rolls the migration back.
 */
public class MailContentBase64MigrationTool {
	
	// Mail content property keys 
	private static final String PROPERTYKEY_EMAIL_WELCOMEMAIL_CONTENT = "welcome.email.content"; 
	private static final String PROPERTYKEY_EMAIL_HREF_CONTENT_ANDROID = "email_href.content.android";
	private static final String PROPERTYKEY_EMAIL_HREF_CONTENT_IOS = "email_href.content.ios";
	private static final String PROPERTYKEY_EMAIL_NEW_PWD_EMAIL_CONTENT = "pwd.new.email.content";
	private static final String PROPERTYKEY_EMAIL_RESET_PWD_EMAIL_CONTENT = "pwd.reset.email.content";	
	private static final String PARAMKEY_EMAIL_CORE_APNSEXPIREDCONTENT = "config.core.ApnsExpiryMailContent";
	    
	// Query to load content by propertykey from customerproperty table 
	private static final String STATEMENT_GET_MAILCONTENT_FROM_CUSTPROPS = "SELECT customerid, value FROM customerproperty WHERE PropertyKey=?";
	// Update query to update plain text mail content by propertykey and customer id
	private static final String STATEMENT_UPDATE_MAILCONTENT_CUSTPROPS = "UPDATE customerproperty SET Value=? WHERE customerid=? AND PropertyKey=?";
	
	// Query to load APNS mail content from mdm_system table
	private static final String STATEMENT_GET_MAILCONTENT_FROM_MDMSYSTEM = "SELECT value FROM mdm_system WHERE paramkey=?";
	// Update query to update APNS mail content by propertykey
	private static final String STATEMENT_UPDATE_MAILCONTENT_MDMSYSTEM = "UPDATE mdm_system SET Value=? WHERE paramkey=?";	
	
	/**
	 * Shared with the other migration tools. Commit, rollback and close belong to the caller.
	 */
	private Connection databaseCon = null;
		
	public MailContentBase64MigrationTool(Connection databaseCon) { 		
		super();		
		this.databaseCon = databaseCon;		
	}
	
	
	public void doMigrate() throws Exception { 
		
		System.out.println("\nMailContentBase64MigrationTool-------------------------------------------------");
		
		// Mail content property keys
		System.out.println("Decode Base64 content by PropertyKey: " +PROPERTYKEY_EMAIL_WELCOMEMAIL_CONTENT);
		// The five customerproperty keys run one after another. Content under one key that is not
		// Base64 does not stop the next.
		this.decodeContentFromBase64ToPlain(PROPERTYKEY_EMAIL_WELCOMEMAIL_CONTENT);
		
		System.out.println("Decode Base64 content by PropertyKey: " +PROPERTYKEY_EMAIL_HREF_CONTENT_ANDROID);
		this.decodeContentFromBase64ToPlain(PROPERTYKEY_EMAIL_HREF_CONTENT_ANDROID);
		
		System.out.println("Decode Base64 content by PropertyKey: " +PROPERTYKEY_EMAIL_HREF_CONTENT_IOS);							
		this.decodeContentFromBase64ToPlain(PROPERTYKEY_EMAIL_HREF_CONTENT_IOS);
		
		System.out.println("Decode Base64 content by PropertyKey: " +PROPERTYKEY_EMAIL_NEW_PWD_EMAIL_CONTENT);					
		this.decodeContentFromBase64ToPlain(PROPERTYKEY_EMAIL_NEW_PWD_EMAIL_CONTENT);
		
		System.out.println("Decode Base64 content by PropertyKey: " +PROPERTYKEY_EMAIL_RESET_PWD_EMAIL_CONTENT);		
		this.decodeContentFromBase64ToPlain(PROPERTYKEY_EMAIL_RESET_PWD_EMAIL_CONTENT);
		
		// APNS mail content
		System.out.println("Decode Base64 content by PropertyKey: " +PARAMKEY_EMAIL_CORE_APNSEXPIREDCONTENT);
		// The APNS expiry text lives in mdm_system, which has no customer column, so it takes the
		// separate path.
		this.decodeContentFromBase64FromMDMSystem(PARAMKEY_EMAIL_CORE_APNSEXPIREDCONTENT);
	}
	
	
	/**
	 * Load content by propertykey from mdm_system table <br>
	 * Update content with plain text content in mdm_system table
	 * 
	 * @param paramkKey - The property key for mail content to decode from base64 to plain text
	 */
	private void decodeContentFromBase64FromMDMSystem(String paramkKey) throws Exception {
		ResultSet result = null;
		PreparedStatement stmt = null;
		
		try {						
			stmt = this.databaseCon.prepareStatement(STATEMENT_GET_MAILCONTENT_FROM_MDMSYSTEM);			
			stmt.setString(1, paramkKey);
			result = stmt.executeQuery();				
			
			// Each row is handed on while this result set is still open. The updates run on the
			// same connection.
			while (result.next()) {
		        // The update matches on paramkey alone, so every row with this key gets the value
		        // decoded from the current row. If several rows share the key, the last one read
		        // wins.
		        this.base64ContentToPlainInMDMSystem(result.getString(1), paramkKey);
		    }		
		} catch (Exception e) {	
			System.err.println("could not get content from db");			
			e.printStackTrace();
			throw e;
			
		} finally {
			
			if (result != null) {
				try {
					result.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * Decode Base64 mail content to plain text returns.<br>
	 * Update mail content with plain text content in mdm_system table    
	 * 
	 * @param base64Value - Mail content in Base64 format
	 * @param paramKey - Property key for mail content	 
	 */
	private void base64ContentToPlainInMDMSystem(String base64Value, String paramKey) throws Exception {
		
		PreparedStatement stmt = null;
		
		try {
			BASE64Decoder base64Decoder = new BASE64Decoder();
			
			// Check content is Base64 encodet			
			byte [] base64Bytes = base64Decoder.decodeBuffer(base64Value);
			// The decoded bytes are UTF-8 text.
			String plainUTF8Value = new String(base64Bytes, "UTF-8");
			
			// Reached only when decoding raised no IOException. Content that fails to decode is
			// logged, and its row keeps its old value.
			stmt = this.databaseCon.prepareStatement(STATEMENT_UPDATE_MAILCONTENT_MDMSYSTEM);
			stmt.setString(1, plainUTF8Value);
			stmt.setString(2, paramKey);			
			stmt.execute();		
			
		} catch (IOException ioex) {
			// Failed to decode, content not Base64 encodet
			System.err.println("could not decode mail Base64 content in mdm_system for property:" +paramKey);			
			
		} catch (Exception e) {	
			System.err.println("could not get content from db");			
			e.printStackTrace();
			throw e;
			
		} finally {			
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * Load content by propertykey from customerproperty table <br>
	 * Update content with plain text content in customerproperty table
	 * 
	 * @param propKey - The property key for mail content to decode from base64 to plain text
	 */
	private void decodeContentFromBase64ToPlain(String propKey) throws Exception {
		ResultSet result = null;
		PreparedStatement stmt = null;
		
		try {						
			stmt = this.databaseCon.prepareStatement(STATEMENT_GET_MAILCONTENT_FROM_CUSTPROPS);			
			stmt.setString(1, propKey);
			result = stmt.executeQuery();				
			
			while (result.next()) {
		        // Customer id and key together select the row to rewrite, so each customer's
		        // template is decoded from its own stored value.
		        this.base64ContentToPlain(result.getInt(1), result.getString(2), propKey);
		    }		
		} catch (Exception e) {	
			System.err.println("could not get content from db");			
			e.printStackTrace();
			throw e;
			
		} finally {
			
			if (result != null) {
				try {
					result.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * Decode Base64 mail content to plain text returns.<br>
	 * Update mail content with plain text content in customerproperty table   
	 * 
	 * @param custID - Customer ID for mail content property
	 * @param base64Value - Mail content in Base64
	 * @param propKey - Property key for mail content	 
	 */
	private void base64ContentToPlain(Integer custID, String base64Value, String propKey) throws Exception {
		
		PreparedStatement stmt = null;
		
		try {
			BASE64Decoder base64Decoder = new BASE64Decoder();
			
			// Check content is Base64 encodet			
			byte [] base64Bytes = base64Decoder.decodeBuffer(base64Value);
			// The same UTF-8 conversion as in the mdm_system path.
			String plainUTF8Value = new String(base64Bytes, "UTF-8");
			
			// Reached only when decoding succeeded. Undecodable content is logged and left
			// unchanged.
			stmt = this.databaseCon.prepareStatement(STATEMENT_UPDATE_MAILCONTENT_CUSTPROPS);
			stmt.setString(1, plainUTF8Value);
			stmt.setInt(2, custID);
			stmt.setString(3, propKey);
			stmt.execute();		
			
		} catch (IOException ioex) {
			// Failed to decode, content not Base64 encodet
			System.err.println("could not decode mail Base64 content for custID: " +custID +" propertykey: " +propKey +". Content is not Base64 encodet");			
			
		} catch (Exception e) {	
			System.err.println("could not get content from db");			
			e.printStackTrace();
			throw e;
			
		} finally {			
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
}
