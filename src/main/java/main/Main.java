package main;

import Form.UniUpdater;

import java.io.File;

import javax.swing.JOptionPane;

public class Main {
	
	public static void main(String[] args) {
		// Ends with a separator because Base appends file names to it directly.
		String localPath =System.getProperty("user.dir")+System.getProperty("file.separator");
		String[] proxySettings = null;
		
		// args[0] is the remote base URL and must end with "/", since "update.xml" is appended.
		// args[1] is the program name, optionally "name~version". args[2] is the version. args[3]
		// holds the proxy as "host~port~user~password" unless it ends in ".xml".
		if (args.length > 3 && !(args[3].endsWith(".xml")) ){
			System.out.println("proxy = "+args[3]);
			String[] proxySave = args[3].split("~");
			proxySettings= new String[4]; 
			for (int i=0; i<4; i++) 
				proxySettings[i]="";
			// Missing fields stay ""; more than four fields make arraycopy throw here, outside the
			// try block.
			System.arraycopy(proxySave, 0, proxySettings, 0, proxySave.length);
		}
		
		try {
			String progName = args[1];
			String version = null;
			System.out.println(progName);
			// Runs before the version check so that getLatestVersion is available in the fallback
			// below.
			Base.readXML(args[0],proxySettings);
			if (progName.contains("~")) {
				String[] programData = progName.split("~");
				version = programData[1]; 
				progName = programData[0];
			} else {
				version = args[2];
				version=version.replaceAll("\\*", "");


				try {
					//test that the string is only digits.
					Integer.parseInt(version.replaceAll("\\.", ""));

				} catch (Exception exc) {
					//drop the version to null if unable to make from above test
					version = null;

					//get the resources folder
					File resources = new File("./resources/");

					//if the resources folder does not exists i.e has been upadted from previous version or is new program
					if (!resources.exists()) {
						// e.g. latest "3.2.1" gives "32", and version becomes "320001".
						int latestVersion = Integer.parseInt(Base.getLatestVersion().replaceAll("\\.", "").substring(0, 2));
						version = latestVersion + "0001";
					} else {
						version = null;
					}
				}
			}

			//method to compare version retrieved from command line and the version information
			//in the update.xml file
			if ( version == null){
				JOptionPane.showMessageDialog(null,"Unable to determine Current Version - The current execution version is not auto-updatable\n" +
				"Please download the latest Version from the Northwind Website\n" +
				"and Perform a complete Uniinstallation and Re-install of the Lastest Version\n" +
				"Please contact Northwind Support for more Information","AutoUpdater",JOptionPane.OK_OPTION);
				return;

			}

			// Only the first two digits are compared, e.g. "4.10.2" gives 41. Fewer than two
			// digits throws, which the catch below reports.
			int currentVersion = Integer.parseInt(version.replaceAll("\\.", "").substring(0,2));
			System.out.println("Current Version="+currentVersion);
			System.out.println("Base Version="+Base.getLatestVersion());
			int latestVersion = Integer.parseInt(Base.getLatestVersion().replaceAll("\\.", "").substring(0,2)); 
			System.out.println("Latest Version="+latestVersion);
			//if current version before update is right for update ahead with update else display message to download the latet version
			if (currentVersion<latestVersion){
				JOptionPane.showMessageDialog(null,"This is a Major Upgrade of "+progName+"\n" +
						"The current execution version is not auto-updatable\n" +
						"Please download the latest Version from the Northwind Website\n" +
						"and Perform a complete Uniinstallation and Re-install of the Lastest Version\n" +
				"Please contact Northwind Support for more Information","AutoUpdater",JOptionPane.OK_OPTION);
				return;
			}

			UniUpdater updateForm = new UniUpdater(null,progName,args[0],localPath,proxySettings,"",currentVersion,latestVersion); 
			updateForm.setVisible(true);
		} catch (Exception exc) {
			JOptionPane.showMessageDialog(null,
					"Unable to complete Update - " + exc.getMessage(),
					"AutoUpdater", JOptionPane.OK_OPTION);
			exc.printStackTrace();
		}
	}
}
