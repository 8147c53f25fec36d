/*
 * Replaces the contents of folder RCSFiles\0 under the given home with a copy of folder
 * RCSFiles\<templateId>. doMigrate first empties folder 0 recursively and makes sure a placeholder
 * agent file exists in the template folder. It then copies each top-level entry of the template
 * folder into folder 0. copyDirectory recurses over directories and hands each plain file to
 * copyFile, which creates parent folders as needed, so the files are copied but empty directories
 * are not.
 */
package de.selbenor.templatemtamigration.filesystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class FilesystemMigration {
	public void doMigrate(String mdmHome, Integer templateId) throws Exception {
		File mtaHome = new File(mdmHome + "\\RCS\\RCSFiles\\0");
		
		if ( !mtaHome.exists() ) {
			mtaHome.mkdirs();
		}
		
		System.out.println("clear mta rcs files");
		
		// Clearing runs before copying, so files in folder 0 that the template lacks do not
		// survive the migration.
		for ( File tmp: mtaHome.listFiles() ) {
			deleteFile(tmp);
		}
		
		File templateHome = new File(mdmHome + "\\RCS\\RCSFiles\\" + templateId);
		
		//create the agent file in the template folder if it is missing
		File testSisx = new File(templateHome, "mdmAgent/0/smartMan_S60_3_0_v_2_8_1.sisx");
		
		// The placeholder gets the single byte '1'. A write failure is only logged and the copy
		// still runs.
		if ( !testSisx.exists() ) {
			testSisx.getParentFile().mkdirs();
			
			OutputStream out = null;
			
			try {
				out = new FileOutputStream(testSisx);
				
				out.write('1');
				out.flush();
			} catch (Exception e) {
				System.out.println("could not create file " + testSisx.getAbsolutePath());
				e.printStackTrace();
			} finally {
				if( out != null ) {
					try {
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			testSisx.createNewFile();
		}
		
		File[] templateDirs = templateHome.listFiles();
		
		// listFiles gives null when the template folder does not exist. In that case nothing is
		// copied and folder 0 stays empty.
		if ( templateDirs != null ) {
			for ( File templateFile: templateDirs ) {
				copyDirectory(templateFile, new File(mtaHome, templateFile.getName()));
			}
		}
	}
	
	private void copyDirectory(File src, File dest) throws Exception {
		if ( src.isDirectory() ) {
		    for ( File f: src.listFiles() ) {
		    	copyDirectory(f, new File(dest, f.getName()));
		    }
		} else {
			copyFile(src, dest);
		}
	}
	
	private void copyFile(File sourceFile, File destFile) throws Exception {
		System.out.println("copy file template file to mta");
		
		if (!destFile.getParentFile().exists()) {
	        destFile.getParentFile().mkdirs();
	    }

	    if (!destFile.exists()) {
	        destFile.createNewFile();
	    }

	    FileChannel source = null;
	    FileChannel destination = null;

	    try {
	        source = new FileInputStream(sourceFile).getChannel();
	        destination = new FileOutputStream(destFile).getChannel();
	        
	        // FileOutputStream has just truncated the target, so copying source.size() bytes from
	        // position 0 leaves an exact copy.
	        destination.transferFrom(source, 0, source.size());
	    } finally {
	        if (source != null) {
	            source.close();
	        }
	        
	        if (destination != null) {
	            destination.close();
	        }
	    }
	}
	
	/**
	 * Children are removed before their directory, because File.delete does not remove a directory
	 * that still has entries.
	 */
	private void deleteFile(File f) throws Exception {
		if ( f.isDirectory() ) {
			for ( File tmp: f.listFiles() ) {
				deleteFile(tmp);
			}
		}
		
		f.delete();
	}
}
