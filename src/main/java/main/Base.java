package main;

import org.apache.commons.io.IOUtils;

import events.DownloadCountingOutputStream;
import events.DownloadEvent;
import events.IDownloadListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.event.EventListenerList;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import utils.BrowserProxyInfo;
import utils.ProxyUtils;

/**
 * This is a simple Extesible Mark-up Language (XML) parser. It reads the
 * XML and stores Data into String variables. To use: call method readXML
 * program runs a loop through the XML and reads the values.
 *
 */


public class Base {

	/**
	 * configDoc is filled by readXML and read by getFiles, so readXML must run first; with a null
	 * document getFiles throws NullPointerException.
	 */
	private static Document configDoc=null;
	private static String latestVersion = null;
	private static String encodedPassword = null;
	private static String remoteURL=null;
	private static String localURL =null;
	/**
	 * updateFiles maps each file name to its dest attribute ("" when absent). backUpFiles maps an
	 * app file's absolute path to its backup path, or to the marker "delete" when there was no
	 * file to back up. Both live for the whole process and are never cleared here.
	 */
	private static Hashtable updateFiles = new Hashtable();
	private static Hashtable backUpFiles = new Hashtable();

	//Event handler for Download event
	protected static EventListenerList listenerList = new EventListenerList();

	/**
	 * Read XML from the update.xml file on the server i.e. Reads the XML at the
	 * url address specified
	 *
	 * @param remoteURL
	 */
	public static void readXML(String remoteURL, String[] proxyParms) throws Exception{
		//Setup the DOM parsing

		URL versionURL=null;
		//Read the config file on the server
		versionURL  = new URL(remoteURL+"update.xml");
		URLConnection URLConn = versionURL.openConnection();
		// Caching is switched off and no-cache headers are sent so that a stale copy of update.xml
		// is not used to decide the version.
		URLConn.setDefaultUseCaches(false);
		URLConn.setUseCaches(false);
		URLConn.setRequestProperty("Cache-Control","max-age=0,no-cache");
		URLConn.setRequestProperty("Pragma","no-cache");

		// The proxy header must be set before connect(); request properties cannot be changed once
		// the connection is open.
		checkProxy(proxyParms, URLConn);

		URLConn.connect();

		// The cast only works for http or https URLs; any other scheme throws ClassCastException.
		// Only 401 is turned into a ConnectException; other error codes surface from
		// getInputStream as an IOException.
		HttpURLConnection httpConnection = (HttpURLConnection)URLConn;
		if (httpConnection.getResponseCode()==401) {
			throw new ConnectException("HTTP Authorization failure");
		}
		InputStream is = URLConn.getInputStream();

		DocumentBuilderFactory dbf =DocumentBuilderFactory.newInstance();
		dbf.setValidating(false);
		dbf.setIgnoringElementContentWhitespace(true);
		//do not resolve external entities or DTDs from the downloaded XML
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// This feature name is parser specific; a factory that does not recognise it makes
		// setFeature throw ParserConfigurationException.
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		DocumentBuilder parser = dbf.newDocumentBuilder();
		// Warnings and recoverable errors are only logged and parsing continues; a fatal error is
		// rethrown so parse() fails.
		parser.setErrorHandler( new ErrorHandler() {
			public void warning(SAXParseException e) {
				System.err.println( "WARNING: " + e.getMessage());
			}
			public void error(SAXParseException e)	{
				System.err.println( "ERROR: " + e.getMessage());
			}
			public void fatalError(SAXParseException e) throws SAXException	{
				System.err.println( "FATAL ERROR: " + e.getMessage());
				throw e;
			}
		} );
		try {
			configDoc = parser.parse(is);
		} finally {
			is.close();
		}
		// Only the first <version> element is read. If there is none, item(0) is null and this
		// throws; if its first child is not text, the cast throws. A blank value leaves
		// latestVersion unchanged.
		Element element = (Element) configDoc.getElementsByTagName("version").item(0);
		if (element.hasChildNodes()) {
			String version = ((Text)element.getFirstChild()).getData().trim();
			if (!version.equalsIgnoreCase(""))
				latestVersion=version;
		}


	}

	/**
	 * This method returns the latest version of the program that is in the 
	 * update.xml file
	 * 
	 * @return
	 */
	public static String getLatestVersion() {
		return latestVersion;
	}

	/**
	 * This method checks the Proxy Parameters, validates them and then
	 * sets up the connection to the HTTP Proxy server.
	 * 
	 * @param proxyParms, this holds the parameters needed to set up the connection
	 */
	private static void checkProxy(String[] proxyParms, URLConnection conn){

		// A non-null proxyParms needs at least four entries. Null user and password entries are
		// replaced with "" in the caller's own array.
		if ((proxyParms != null && proxyParms[0] != null &&  proxyParms[1] != null)) {
			if (proxyParms[2] == null) proxyParms[2] = "";
			if (proxyParms[3] == null) proxyParms[3] = "";

			String proxyServer = proxyParms[0];
			String proxyPort = proxyParms[1];

			//if either the proxy server host name or port is empty
			if (proxyServer.equals("") || proxyPort.equals("")) {
				//retrieve the browser settings
				BrowserProxyInfo browserInfo = ProxyUtils.getBrowserProxyInfo();
				// An empty host or port means the browser's proxy is used instead, but only when
				// it reports type 1 with a host and a port; otherwise no proxy is set.
				if (browserInfo == null){
					//no browser settings to retrieve so ignore the Proxy settins
					return;
				}
				else if (!(browserInfo.getType() == 1 && browserInfo.getHttpHost() != null && browserInfo.getHttpPort() != -1)){
					//if the browser has no manual HTTP proxy then ignore the proxy settings 
					return;
				}
				else{	
					//now we have checked the browser setting exists we can perform the connection
					proxyServer = browserInfo.getHttpHost();
					proxyPort = String.valueOf(browserInfo.getHttpPort());
				} 
			}

			//now set up the System proerties to change the proxy
			System.getProperties().put("http.proxyHost", proxyServer); 
			System.getProperties().put( "http.proxyPort", proxyPort ); 
			// Credentials are sent only when a user name is given. The header is Basic plus base64
			// of "user:password", e.g. "u:p" gives "dTpw". The bytes use the platform default
			// charset.
			if (!proxyParms[2].equals("")){
				String password = proxyParms[2]+":"+proxyParms[3];
				encodedPassword = java.util.Base64.getEncoder().encodeToString(password.getBytes());
				conn.setRequestProperty("Proxy-Authorization", "Basic "+encodedPassword);
			}

		}
	}

	/**
	 * This method adds a Listener to the Download event
	 *
	 * @param listener
	 */
	public static void addDownloadEventListener(IDownloadListener listener) {
		listenerList.add(IDownloadListener.class, listener);
	}

	/**
	 * This method removes a Listener from the Download event
	 *
	 * @param listener
	 */
	public static void removeDownloadEventListener(IDownloadListener listener) {

		listenerList.remove(IDownloadListener.class, listener);

	}

	/**
	 * This method fires the Download event
	 */
	public static void fireDownloadEvent(DownloadEvent e) {
		// EventListenerList stores pairs of (class, listener), hence the step of 2 and the
		// listener at i+1. Listeners run synchronously on the calling thread.
		Object[] listeners = listenerList.getListenerList();
		//inform all listeners about the download event
		for (int i = 0; i < listeners.length; i = i+2) {
			if (listeners[i] == IDownloadListener.class) {
				((IDownloadListener)listeners[i+1]).downloadEventOccured(e);
			}
		}
	}

	/**
	 * This method downloads each file listed in the update XML that applies to
	 * the current OS and records its destination directory.
	 *
	 */
	public static void getFiles(String remotePath, String localPath, String[] proxyParms) throws Exception{
		remoteURL =remotePath;
		localURL=localPath;
		NodeList nodes = configDoc.getElementsByTagName("file");
		int count = nodes.getLength();
		if (count==0) return;
		for (int i=0;i<count;i++) {
			String os=null;
			Element node = (Element)nodes.item(i);
			if (node.hasAttribute("os")){
				os = node.getAttribute("os").toUpperCase();
				// The os attribute is matched as a substring of the upper-cased os.name, e.g.
				// os="win" matches "Windows 10". Entries without an os attribute are always
				// downloaded.
				if (!System.getProperty("os.name").toUpperCase().contains(os)){
					System.out.println(System.getProperty("os.name"));
					System.out.println(System.getProperty("os.name").contains(os));
					continue;
				}
			}
			String name = node.getAttribute("name");
			String directory = node.getAttribute("dest");
			// A name that resolves outside localPath, such as "../x", aborts the whole run; files
			// downloaded before it stay on disk.
			if (!isInsideFolder(localURL, name)) {
				throw new Exception("Invalid file name in update.xml: " + name);
			}
			// A repeated name overwrites the earlier dest and is downloaded again.
			updateFiles.put(name, directory);
                        downloadFile2(name, proxyParms);


		}

	}


		/**
		 * Relies on remoteURL and localURL set by getFiles. The output file is created before the
		 * connection opens, so a failed download leaves an empty or partial file.
		 */
		public static void downloadFile2(String fileName, String[] proxyParms) throws Exception {
		InputStream is = null;
		OutputStream os= null;
		try {
			if (!isInsideFolder(localURL, fileName)) {
				throw new Exception("Invalid file name: " + fileName);
			}
			File outputFile = new File(localURL+fileName);
			URL dl = new URL(remoteURL+fileName);
			os = new FileOutputStream(outputFile);
			URLConnection url_Info=dl.openConnection();
			checkProxy(proxyParms, url_Info);
			is = url_Info.getInputStream();

			// This is -1 when the length is unknown; the int cast for the events truncates lengths
			// above Integer.MAX_VALUE.
			long totalBytes = url_Info.getContentLengthLong();
			//-----------Event code------------------------------------------------
			DownloadEvent e=new DownloadEvent(DownloadEvent.START,(int)totalBytes, 0,fileName, new URL(remoteURL));
			fireDownloadEvent(e);
		
			DownloadCountingOutputStream dcount = new DownloadCountingOutputStream(os, fileName, remoteURL);
			dcount.setTotalBytes(totalBytes);
			
                        IOUtils.copy(is, dcount);
			// The streams are closed here and again in finally; closing an already closed stream
			// has no effect.
			os.close();
			is.close();
			//--Event code-------
			e = new DownloadEvent(DownloadEvent.END,(int)totalBytes, 0, fileName, new URL(remoteURL));
			fireDownloadEvent(e);

		}
		catch(Exception e) {
			// The exception is logged and rethrown unchanged.
			System.out.println(e);
			throw e;
		}
		finally {
			if (os != null) os.close();
			if (is != null) is.close();
		}

	}

	/**
	 * This method will download a file from the server.
	 *
	 * @param fileName
	 *            , the name of the file we are to download
	 * @throws Exception
	 */
	private static void downloadFile(String fileName, String[] proxyParms) throws Exception {
		//add the url of the file to download and convert to URL
		URL versionURL  = new URL(remoteURL+fileName);
		URLConnection URLConn = versionURL.openConnection();

		URLConn.setDefaultUseCaches(false);
		URLConn.setUseCaches(false);
		URLConn.setRequestProperty("Cache-Control","max-age=0,no-cache");
		URLConn.setRequestProperty("Pragma","no-cache");

		checkProxy(proxyParms, URLConn);

		URLConn.connect();

		HttpURLConnection httpConnection = (HttpURLConnection)URLConn;
		if (httpConnection.getResponseCode()==401) {
			throw new ConnectException("HTTP Authorization failure");
		}
		// This is -1 when the length is unknown or larger than an int.
		int totalLength = URLConn.getContentLength();

		//Get The input stream from URLConnection
		InputStream is = URLConn.getInputStream();

		//-----------Event code------------------------------------------------
		DownloadEvent e = new DownloadEvent(DownloadEvent.START, totalLength, 0,fileName, new URL(remoteURL));
		fireDownloadEvent(e);

		//create the local file to write the download to
		FileOutputStream destFile = new FileOutputStream(localURL+fileName);

		//object used to hold data
		byte[] b = new byte[10240];

		//holds the number of bytes read in and downloaded
		int length = 0;
		int received=0;

		//read in the data until the end of the stream is reached
		while ((length = is.read(b)) > -1)
		{
			// received is cumulative, e.g. three full reads of 10240 bytes give 30720.
			received += length;
			//-----------Event code------------------------------------------------
			e = new DownloadEvent(DownloadEvent.RUNNING, totalLength, received, fileName, new URL(remoteURL));
			fireDownloadEvent(e);
			//write the data collected in the buffer to the destFile
			destFile.write(b, 0,  length);

		}

		//tidy up the stream and file usage
		if (is != null) is.close();
		if (destFile != null) destFile.close();
		//--Event code-------
		e = new DownloadEvent(DownloadEvent.END, totalLength, received, fileName, new URL(remoteURL));
		fireDownloadEvent(e);
	}

	/**
	 * For each recorded file: back up the current app file under localPath/Backup, delete it, then
	 * copy the downloaded file from remotePath into place. On any failure the backups are restored
	 * and an exception is thrown. remotePath is the local download folder.
	 */
	public static void copyFiles(String remotePath, String localPath) throws Exception{

		//create the object to be used to test the application directory exists
		System.out.println("copying...from "+remotePath+" to "+localPath);
		// e.g. "/app/" gives "/app/Backup/".
		String backupPath = localPath+"Backup"+System.getProperty("file.separator");
		File backUpDir = new File(backupPath);

		//if the backupdirectory does not exists then create it
		if (!backUpDir.exists())
			backUpDir.mkdirs();


		try{
			System.out.println("copying..."+updateFiles.keys());
			// The loop pairs the n-th key with the n-th element, so updateFiles must not change
			// while these enumerations are in use.
			Enumeration keys = updateFiles.keys();
			Enumeration elements = updateFiles.elements();

			//loop through each file to be updated
			while(keys.hasMoreElements()){
				String name = (String) keys.nextElement();
				String dir  = (String) elements.nextElement();
				File sappfile = null;
				File tappfile = null;

				File sdestfile = null;
				File tdestfile = null;

				//if this file does not have an dest directory then
				//declare file path directories
				//coming from - /app/name
				//going to    - /app/Backup/name
				if (dir.equals("")){
					sappfile = new File(localPath+name);
					tappfile = new File(backupPath+name);
				}//close if
				else{//if there is a dest supplied in the resource xml file then
					//grab the contained within the dir string to get its path
					sappfile = new File(resolvePath(dir,name,localPath,false));
					// The separator is appended so that a sibling folder such as "/app2" does not
					// pass as inside "/app".
					if (!sappfile.getCanonicalPath().startsWith(new File(localPath).getCanonicalPath() + File.separator))
						throw new Exception("Invalid dest in update.xml: " + dir);
					File dirFile = null;
					// For a dest starting with "." everything up to the first "/" is dropped in
					// the backup path, e.g. "./lib" becomes "lib" and "../x/y" becomes "x/y".
					if (dir.startsWith("."))
						dirFile = new File(backupPath+dir.substring(dir.indexOf("/")+1));
					else
						dirFile = new File(backupPath+dir);

					if(!dirFile.exists()){
						dirFile.mkdirs();
						System.out.println("Checking path: "+dirFile.getPath());
					}//end inner if

					//generate the file path to be saved to in the backup directory
					if (dir.startsWith("."))
						tappfile = new File(backupPath+dir.substring(dir.indexOf("/")+1)+System.getProperty("file.separator")+name);
					else
						tappfile = new File(backupPath+dir+System.getProperty("file.separator")+name);
				}//end else

				if (sappfile.exists())
				{
					//copy the file to the backup file declared above
					copyFile(sappfile, tappfile);
					//make a note of the backup file in the hashtable
					backUpFiles.put(sappfile.getAbsolutePath(),tappfile.getAbsolutePath());
					//delete the file from the applications directory as we would have just backed it up
					sappfile.delete();
					sappfile = null;
					tappfile = null;
				}//end if
				else{
					// The "delete" marker makes recovery remove the newly copied file, because
					// nothing existed there before.
					backUpFiles.put(sappfile.getAbsolutePath(),"delete");
				}//else

				//if the file has no dest supplied in the resource xml file then declar the paths as follows
				//coming from - /download/name
				//going to    - /app/name
				if (dir.equals("")){
					tdestfile  = new File(localPath+name);
					sdestfile = new File(remotePath+name);
				}//close if
				else{
					//if there is a dest supplied in the resource xml file then
					//grab the contained within the dir string to get its path
					File dirFile = new File(resolvePath(dir,name,localPath,true));

					// resolvePath with justDir=true gives only the folder, so it can be created
					// before the file is copied into it.
					if (!dirFile.exists()){
						dirFile.mkdirs();
					}//end if

					//generate the file path to be saved to in the app directory
					tdestfile  = new File(resolvePath(dir,name,localPath,false));
					sdestfile = new File(remotePath+name);
				}//end else

				//now delete the file if it still exists
				if (tdestfile.exists()) tdestfile.delete();

				//now copy the file from the download
				copyFile(sdestfile, tdestfile);

			}


		}//close try
		catch(Exception exc){
			// Recovery replays every entry in backUpFiles, including entries left from earlier
			// calls in the same process.
			recoverBackUp(backUpDir);
			throw new Exception("Unable to copy files - "+exc.getMessage()+"- Reverting to Backup");
		}
		finally{
			//delete BackUp Directory
			boolean result = deleteDirectory(backUpDir);
			result = false;
			if (result)
				JOptionPane.showMessageDialog(null,"Unable to delete Backup Directory\n please delete Manually","AutoUpdater",JOptionPane.OK_OPTION);
			// clean up the download directory
			result = deleteDirectory(new File(remotePath));
			result = false;
			if (result)
				JOptionPane.showMessageDialog(null,"Unable to delete Download Directory\n please delete Manually","AutoUpdater",JOptionPane.OK_OPTION);
		}//finally

	}//copyFiles method ends

	//check that base+name refers to a location below the base folder
	private static boolean isInsideFolder(String base, String name) throws IOException {
		// Canonical paths resolve "..", so a base of "/app/" with name "../etc/x" gives "/etc/x"
		// and fails. The trailing separator keeps "/app2" from matching "/app". A null base counts
		// as "", the working directory.
		String prefix = new File(base == null ? "" : base).getCanonicalPath();
		if (!prefix.endsWith(File.separator))
			prefix = prefix + File.separator;
		String target = new File((base == null ? "" : base) + name).getCanonicalPath();
		return target.startsWith(prefix);
	}

	//delete the dir and everything in it
	private static boolean deleteDirectory(File path) {
		if( path.exists() ) {
			// listFiles returns null on an I/O error, which throws here. The result only reflects
			// deleting path itself.
			File[] files = path.listFiles();
			for(int i=0; i<files.length; i++) {
				if(files[i].isDirectory()) {
					deleteDirectory(files[i]);
				}
				else {
					files[i].delete();
				}
			}
		}
		return( path.delete() );

	}

	/**
	 * Resolves dir (and fileName unless justDir) against path, collapsing "." and "..". path must
	 * end with a separator, or its last segment is replaced.
	 */
	private static String resolvePath(String dir,String fileName,String path, boolean justDir){
		String resolvedPath="";
		//mask spaces and replace any \\ with /
		path=path.replaceAll(" ", "~");
		path = backslashReplace(path);

		String url="file:///"+path;
		URI uri= null;
		//use URI to resolve path for any .. or .
		try{
			uri = new URI(url);

			if (!justDir)
				resolvedPath= uri.resolve(dir+"/"+fileName).toString();
			else
				resolvedPath = uri.resolve(dir).toString();
		}//close try
		catch (Exception exc){
			System.out.println("Unable to form URI "+ exc.getMessage());
			exc.printStackTrace();
			throw new IllegalArgumentException("Unable to form URI " + exc.getMessage());
		}//close catch
		resolvedPath=resolvedPath.replaceAll("~", " ");
		// Cuts the leading "file:/"; on systems other than Windows a leading separator is added
		// back below when it is missing.
		resolvedPath=resolvedPath.substring(6);
		if (!(System.getProperty("os.name").toLowerCase().contains("windows")) && !resolvedPath.startsWith(System.getProperty("file.separator")))
			resolvedPath =System.getProperty("file.separator")+resolvedPath;		
		System.out.println("Resolved Path : "+resolvedPath.substring(1));
		return resolvedPath;
	}//format path ends
        
        /**
         * Turns every backslash into "/", e.g. "C:\a\b" into "C:/a/b". An empty string gives "".
         */
        public static String backslashReplace( String myStr ) {
  final StringBuilder result = new StringBuilder();
  final StringCharacterIterator iterator = new StringCharacterIterator(myStr);
  char character =  iterator.current();
  while (character != CharacterIterator.DONE ){
    if( character == '\\' ){
      result.append("/");
    }  
    else {
      result.append(character);
    }
    character = iterator.next();
  }
  return result.toString();
}

	//delete the all the sapp files in the application director
	//copy the files in the backup directory to the app director.
	private static void recoverBackUp(File backUpDir) throws Exception{
		//get the arraylist data in files
		Set set = backUpFiles.keySet();
		Object[] keys = set.toArray();

		//loop through each app file and delete it.
		//loop through each backupfile and copy it to the appfile path
		for (int i=0;i<keys.length;i++){

			File appFile=new File(keys[i].toString());
			// For a "delete" entry this File is built but not used.
			File backUpfile =new File(backUpFiles.get(keys[i]).toString());

			if (backUpFiles.get(keys[i]).toString().equalsIgnoreCase("delete")){
				appFile.delete();
			}
			else {

				if (!appFile.getParentFile().exists()){
					appFile.getParentFile().mkdirs();
				}

				copyFile(backUpfile,appFile);
				//Get rid of the backUp copy of the System File.
				backUpfile.delete();
			}

		}//close for 

	}


	private static void copyFile (File sappfile, File stoappfile) throws Exception{
		System.out.println("sappfile="+sappfile);
		System.out.println("sdestfile="+stoappfile);
		//create the destination file if it does not exist
		    	if (!stoappfile.exists())
		    		stoappfile.createNewFile();

	    	FileChannel source = null;
	    	FileChannel destination = null;

	    	try {
	    		// Closing a channel also closes the stream it came from. If the destination cannot
	    		// be opened, the source is still closed.
	    		source = new FileInputStream(sappfile).getChannel();
	    		destination = new FileOutputStream(stoappfile).getChannel();
	    		destination.transferFrom(source, 0, source.size());
	    	}
	    	finally {
	    		if(source != null) {
	    			source.close();
	    		}
	    		if(destination != null) {
	    			destination.close();
	    		}
	    	}
	    }

}
