/*
 * Decides whether a local NX client has to be downloaded, updated or can be run as it is, then
 * fetches, unpacks and launches it for an applet. NXAppInit reads system properties, builds path
 * tables under the user's home directory, probes the default plugin URL and compares the installed
 * VERSION file with the server's version; setClientPath then picks the download and install
 * directories from isToUpdate. The other public methods depend on fields set by earlier ones, so
 * they follow a sequence: readWebJar sets fileNameJar, extractingLzmaFile turns it into a .jar,
 * extractingFile unpacks it into nxClientPath, createNxVersion records the version, and
 * runNxClient fetches the session file and starts the client. Each long loop also checks the
 * applet's isInterrupted flag and stops early when it is set.
 */
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Hashtable;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

import lzma.LzmaInputStream;

class nxapp{
	//
	public static final int PANIC = 0;
	public static final int WARNING = 1;
	public static final int TEST = 2;
	public static final int DEBUG = 3;
	/**
	 * debug prints a message only when its level is at or below this value. With WARNING (1), for
	 * example, TEST (2) and DEBUG (3) messages are dropped while PANIC and WARNING ones still
	 * print.
	 */
	private static final int LOGLEVEL = DEBUG; // put here at which level you want to have your debug statements - PANIC = lowest level, DEBUG= high level
	// System properties - Sistem information
	//
	// OS Type
	public String osname;
	// User home directory
	private String userhome;
	// OS architecture
	private String osarch;
	// OS version
	private String osversion;
	// Java Runtime Environment
	private String jreversion;
	//NX client version
	public String version;
	//methods return value
	public String pathini;
	/**
	 * Version string of the client offered on the server for this OS, taken from the caller's
	 * table. checkNXClient compares it with the installed version, and readWebJar appends it to
	 * the per-OS server URL.
	 */
	private String newNXClient;
	/**
	 * Values used here: -1 means no error so far, 0 means extraction failed, 1 means download
	 * failed, and 2 means the applet interrupted the step.
	 */
	public int errorCode;
	public boolean versionError;
	/**
	 * Percentage of the archive received so far. It is updated once per 64 KiB block and copied to
	 * the applet's offset.
	 */
	public int download;
	public boolean findPlugin;
	public boolean pluginConnectionError;	
	// boolean to check if the NX Client must to be updated
	public boolean isToUpdate;
	// boolean to check if the NX Client must to be downloaded
	public boolean isToDownloaded;
	//NX client path
	public String nxClientPath;
	/**
	 * Directory the archive is saved into, chosen by setClientPath.
	 */
	public String nxDownloadClientPath;
	/**
	 * Final client directory during an update. Only setClientPath sets it, and only when
	 * isToUpdate is true.
	 */
	public String nxInstallationClientPath;
	// Hashtable used to set the URL
	private Hashtable osNames;
	// Hashtable used to set the NX paths
	private Hashtable nxPaths;
	/**
	 * Full path of the downloaded archive. extractingLzmaFile replaces it with the path of the
	 * .jar it writes, and extractingFile deletes that file once it is unpacked.
	 */
	private String fileNameJar;
	/**
	 * Command that asks the client binary for its version; element 0 is the executable path.
	 * pluginArgs below is the command that runs the client with --plugin and the local session
	 * file.
	 */
	private String[] versionArgs;
	private String[] pluginArgs;
	/**
	 * Per-OS default archive URL, left empty when the OS matches none of the four branches.
	 */
	private String defaultPluginUrl;
	/**
	 * True when defaultPluginUrl could be opened; readWebJar then downloads from it instead of the
	 * versioned server URL.
	 */
	private boolean defaultClient;
	public String logErrorPath;
	//
	// Metodi publici
	//
	public nxapp(){
		//
	}
	//
	// NXAppInit() - discover os.* OS features
	//
	public boolean NXAppInit( Hashtable table ){
		//
		download = 0;
		//
		errorCode = -1;
		//
		try{
			// Under a security manager these reads may throw SecurityException; that is caught
			// below, and initialisation then returns false.
			osname = System.getProperty("os.name");
			osarch = System.getProperty("os.arch");
			osversion = System.getProperty("os.version");
			userhome = System.getProperty("user.home");
			jreversion = System.getProperty("java.version");
			//
			debug( "Operating system name: " + osname, TEST );
			debug( "Operating system version: " + osversion, TEST );
			debug( "Operating system architecture: " + osarch, TEST );
			debug( "User directory:" + userhome, TEST );
			debug( "Java Runtime Environment: " + jreversion, TEST );
		}catch(SecurityException se){
			//
			debug( "Security Exception: " + se, WARNING );
			//
			return false;
		}
		//
		//
		//
		defineProperties ( table );
		//
		debug( "Properties: " + nxPaths, LOGLEVEL );
		//
		// Discover os architecture and run an algorithm chosen to decide if the client is to download, to update or ready to execute
		//
		defaultPluginUrl = "";
		// Linux and Mac OS X must match the property exactly, while Windows and Solaris match by
		// substring, so "Windows 10" takes the Windows branch. If no branch matches, the table
		// lookups are skipped.
		if ( osname.equals("Linux") ){
			//
			defaultPluginUrl = (String)osNames.get("DefaultClientLinux");
			newNXClient = (String)osNames.get("DefaultClientLinuxVersion");
			//
		}else if ( osname.indexOf("Windows") != -1){
			//
			defaultPluginUrl = (String)osNames.get("DefaultClientWindows");
			newNXClient = (String)osNames.get("DefaultClientWindowsVersion");
			//
		}else if (osname.equals("Mac OS X") ){
			//
			defaultPluginUrl = (String)osNames.get("DefaultClientMacOS");
			newNXClient = (String)osNames.get("DefaultClientMacOSVersion");
			//
		}else if (osname.indexOf("Solaris") != -1 ){
			//
			defaultPluginUrl = (String)osNames.get("DefaultClientSolaris");
			newNXClient = (String)osNames.get("DefaultClientSolarisVersion");
			//
		}
		//
		defaultClient = findDefaultClient( defaultPluginUrl );			
		//
		debug( "default client... " + defaultClient, LOGLEVEL );
		//
		debug( "Client available on the server: " + newNXClient, LOGLEVEL );
		//
		//
		//
		if ( osname.equals("Linux") ){
			//
			nxClientPath = (String)nxPaths.get("linux.local");
			// On Linux the binary sits in the bin subdirectory of the client folder, e.g.
			// ~/.nx/plugin/Linux/bin/nxclient.
			versionArgs = new String[]{ nxClientPath + File.separator + "bin" + File.separator + "nxclient", "--version"};            
			// The third argument is the same path that readNXSSession writes the session file to.
			pluginArgs = new String[]{ nxClientPath + File.separator + "bin" + File.separator + "nxclient", "--plugin", nxPaths.get("session.temp") + File.separator + osNames.get("Session Name") };
			//                                                  
			if( checkNXVersion() ){
				debug( "checkNXVersion(): true", TEST );
				isToUpdate = checkNXClient();
			}else{
				debug( "checkNXVersion(): false", TEST );
				isToDownloaded = true;
			}
			//
		}else if ( osname.indexOf("Windows") != -1 ){
			//
			nxClientPath = (String)nxPaths.get("winnt.local");
			// On Windows the executable sits directly in the client folder, with no bin
			// subdirectory.
			versionArgs = new String[]{ nxClientPath + File.separator + "nxclient.exe", "--version"};
			pluginArgs = new String[]{ nxClientPath + File.separator + "nxclient.exe", "--plugin", nxPaths.get("session.temp") + File.separator + osNames.get("Session Name") };
			//
			if( checkNXVersion() ){
				debug( "checkNXVersion(): true", TEST );
				isToUpdate = checkNXClient();
			}else{
				debug( "checkNXVersion(): false", TEST );
				isToDownloaded = true;
			}
			//
		}else if ( osname.equals("Mac OS X") ){				
			//
			nxClientPath = (String)nxPaths.get("macos.local");
			// The "./" stays in the path, e.g. .../MacOSX/bin/./nxclient, which resolves to the
			// same file as .../bin/nxclient.
			versionArgs = new String[]{ nxClientPath  + File.separator + "bin" + File.separator + "./nxclient", "--version"};
			pluginArgs = new String[]{ nxClientPath + File.separator + "bin" + File.separator + "./nxclient", "--plugin", nxPaths.get("session.temp") + File.separator + osNames.get("Session Name") };
			//
			if( checkNXVersion() ){
				debug( "checkNXVersion(): true", TEST );
				isToUpdate = checkNXClient();
			}else{
				debug( "checkNXVersion(): false", TEST );
				isToDownloaded = true;
			}
			//
		}else if (osname.indexOf("Solaris") != -1 ){
			//
			nxClientPath = (String)nxPaths.get("solaris.local");
			versionArgs = new String[]{ nxClientPath + File.separator + "bin" + File.separator + "nxclient", "--version"};            
			pluginArgs = new String[]{ nxClientPath + File.separator + "bin" + File.separator + "nxclient", "--plugin", nxPaths.get("session.temp") + File.separator + osNames.get("Session Name") };
			//                                                  
			debug( "Solaris Operating System", DEBUG );
			debug( nxClientPath, DEBUG );
			//
			if( checkNXVersion() ){
				debug( "checkNXVersion(): true", TEST );
				isToUpdate = checkNXClient();
			}else{
				debug( "checkNXVersion(): false", TEST );
				isToDownloaded = true;
			}
			//
		}    
		//
		debug( "Nx Client path: " + nxClientPath, LOGLEVEL );
		//
		debug( "Is to update? " + isToUpdate, LOGLEVEL );
		debug( "Is to download? " + isToDownloaded, LOGLEVEL );
		//
		return true;
	}
	//
	// setClientPath() - Use its own flag to set the right pathname 
	//
	public void setClientPath(){
		//
		String plat = "";
		//
		debug( "Setting the downloading directory...", DEBUG );
		//
		if ( osname.equals("Linux") ){
			// plat is the prefix of the nxPaths keys; for example "linux" selects "linux.local"
			// and "linux.local.temp".
			plat = "linux";
		}else if ( osname.indexOf("Windows") != -1){
			plat = "winnt";
		}else if (osname.equals("Mac OS X") ){
			plat = "macos";
		}else if (osname.indexOf("Solaris") != -1 ){
			plat = "solaris";
		}
		//
		if( isToUpdate ){
			//
			nxDownloadClientPath = (String)nxPaths.get("download.temp");
			// During an update the new client is unpacked into the "-install" sibling, so the
			// existing installation stays in place until removeOriginalDir and renameDownloadDir
			// swap them, and the archive goes to ~/.nx/temp. Otherwise the archive is saved
			// directly in the final client directory.
			nxClientPath = (String)nxPaths.get(plat + ".local.temp");
			// Worked example for the line below: versionArgs[0] ~/.nx/plugin/Linux/bin/nxclient
			// loses the install path's length, leaving /bin/nxclient, and becomes
			// ~/.nx/plugin/Linux-install/bin/nxclient. This works because NXAppInit built that
			// path from the same table entry.
			nxInstallationClientPath = (String)nxPaths.get(plat + ".local"); 
			// the version is read from the client just installed
			versionArgs[0] = nxClientPath + versionArgs[0].substring( nxInstallationClientPath.length() );
		}else{
			//
			nxDownloadClientPath = (String)nxPaths.get(plat + ".local");
			//
		}
		//
		//
	}
	//
	// Create and fill the hashtable
	//
	private void defineProperties( Hashtable table ){
		//
		osNames = table;
		//
		// the session file is saved, run and removed under the last part of its name
		String sessPath = (String)osNames.get("Session Name");
		// The caller's table is changed in place, so the caller also sees the short name.
		// "sessions/demo.nxs" becomes "demo.nxs"; a name without "/" gives lastIndexOf -1, so it
		// starts at 0 and stays whole.
		osNames.put( "Session Name", sessPath.substring( sessPath.lastIndexOf("/")+1 ) );
		//
		nxPaths = new Hashtable();
		//
		nxPaths.put( "session.temp", userhome + File.separator + ".nx" + File.separator + "temp");
		nxPaths.put( "linux.local", userhome + File.separator + ".nx" + File.separator + "plugin" + File.separator + "Linux" );
		nxPaths.put( "winnt.local", userhome + File.separator + ".nx" + File.separator + "plugin" + File.separator + "Windows" );
		nxPaths.put( "macos.local", userhome + File.separator + ".nx" + File.separator + "plugin" + File.separator + "MacOSX" );
		nxPaths.put( "solaris.local", userhome + File.separator + ".nx" + File.separator + "plugin" + File.separator + "Solaris" );
		nxPaths.put( "linux.local.temp", userhome + File.separator + ".nx" + File.separator + "plugin" + File.separator + "Linux-install" );
		nxPaths.put( "winnt.local.temp", userhome + File.separator + ".nx" + File.separator + "plugin" + File.separator + "Windows-install" );
		nxPaths.put( "macos.local.temp", userhome + File.separator + ".nx" + File.separator + "plugin" + File.separator + "MacOSX-install" );
		nxPaths.put( "solaris.local.temp", userhome + File.separator + ".nx" + File.separator + "plugin" + File.separator + "Solaris-install" );
		nxPaths.put( "download.temp", userhome + File.separator + ".nx" + File.separator + "temp" );
		//
	}
	//
	// A converter to compare version format: X.X.X-X
	//
	private long versionConverter( String str ){
		//
		int first = 0;
		// Each field is parsed from between its separators and shifted into its own byte position.
		// For "1.2.3-4": 1<<24 is 16777216, plus 2<<16 (131072), plus 3<<8 (768), plus 4, giving
		// 16908060. Input lacking the dots and the dash, or with non-digit fields, throws a
		// runtime exception.
		int last = ( str.indexOf( ".", first ) + 1 );
		int major = ( Integer.parseInt( str.substring( first, last - 1 ) ) << 24 );
		//
		first = str.indexOf( ".", first ) + 1;
		last = ( str.indexOf( ".", first ) + 1 );
		int minor = ( Integer.parseInt( str.substring( first, last - 1 ) ) << 16 );
		//
		first = str.indexOf( ".", first ) + 1;
		last = ( str.indexOf( "-", first ) + 1 );
		int patch = ( Integer.parseInt( str.substring( first, last - 1 ) ) << 8 );
		//
		first = str.indexOf( "-", first ) + 1;
		last = ( str.length() + 1 );
		int build = Integer.parseInt( str.substring( first, last - 1 ) );
		//
		return major + minor + patch + build;
		//
	}
	//
	// Check that the default plugin can be reached on the server
	//
	private boolean findDefaultClient( String connectUrl ){
		//
		findPlugin = false;
		// The stream is opened and closed only to test that the URL can be reached; nothing is
		// read. The outcome is also stored in findPlugin.
		pluginConnectionError = false;
		//
		try{
			//
			URL url = new URL(connectUrl);
			InputStream in = url.openStream();
			//
			in.close();
			//
			findPlugin = true;
			//
		}catch( IOException ioe ){
			//
			debug( "An error occours searching the default plugin", WARNING );
			//
			findPlugin = false;
			//
			return false;
			//
		}
		//        
		return true;
		//
	}
	//
	// List the server directory and return the name of the newest plugin archive
	//
	private String findNewNXClient( String connectUrl ){
		//
		String thisLine = "";
		String url_line = "";
		//
		findPlugin = false;
		pluginConnectionError = false;
		//
		try{
			//
 			URL url = new URL(connectUrl);
			URLConnection URLConn = url.openConnection();
			URLConn.connect();
			//
			InputStreamReader reader = new InputStreamReader( URLConn.getInputStream() );
 			BufferedReader linesFromClientDir = new BufferedReader( reader );
			//
			long iplugin = 0;
			long tmp_plugin = 0;
			//
			while ( ( thisLine = linesFromClientDir.readLine()) != null ){
				//
				int first = thisLine.indexOf("nxplugin");
				int last  = thisLine.indexOf(".zip", first);
				tmp_plugin = 0;
				//
				if( first != -1 ){
					//
					String plugin = thisLine.substring( first, last + 4 );
					//
					tmp_plugin = versionConverter ( plugin ); 
					//                                              
					if( iplugin <= tmp_plugin ){
					//
						iplugin = tmp_plugin;
						url_line = plugin;
					//
					}
					//
				}
				//
			}
			//                        
			if( url_line.length() != 0 ){
				//
				findPlugin = true;
				//
			}
			//                                              
			reader.close(); 
			//
		}catch( IOException ioe ){
			//
			debug( "An error occours listing directory", WARNING );
			//
			pluginConnectionError = true;
			//
		}
		//        
		return url_line;
		//
	}
	//
	// ckeck the nxclient present on the client and the nxclient on the server, so as to determine if the nxclient has to be updated
	//
	private boolean checkNXClient(){
		//
		if( newNXClient.length() != 0 ){
			//
			long plugin = versionConverter( version );
			//
			long tmp_newPlugin = versionConverter( newNXClient );
			//
			if( plugin >= tmp_newPlugin ){
				//
				return false;
				//
  			}else{
				//
				//
				return true;
			}
			//
		}else{	
			// With no server version known there is nothing to compare, so no update. Otherwise an
			// update is needed only when the installed version packs to a strictly smaller number,
			// e.g. installed 1.2.3-4 against server 1.2.3-5.
			return false;
		}
		//
		//
	}
	//
	// Recursive delete for directories
	//
	private boolean removeDir( File file ){
	// File.delete() does not remove a directory that contains children (they must be deleted first)
	//
	debug( "Deleting directory: " + file, DEBUG );
	//
		if( file.exists() ){
			// Subdirectories are emptied recursively and plain files are deleted directly. Those
			// results are ignored; only the final delete of the given file is returned.
			File[] files = file.listFiles();
			for( int i=0; i<files.length; i++ ){
				if( files[i].isDirectory() ){
				// recurse!!
					removeDir( files[i] );
				}else{
					files[i].delete();
				}
			} 
		}
		//
		return( file.delete() );
	}
	//
	// Crate Directory for the NX client
	//
	private boolean createDir( String path ){
		//
		boolean flag;
		//
		if( new File (path).isDirectory() ){
			//
			debug( "Directory [" + path + "] Warning: is directory", WARNING );
			//
			return true;
		}else{
			//
			flag = new File (path).mkdirs();
			//
			debug( "Directory [" + path + "] Created", TEST );
		}
		//
		return flag;  
		//
	}
	//
	// Get nxclient version and write it to the VERSION file
	//
	public void createNxVersion(){
		//
		String res = "";
		//
		versionError = false;
		//
		String version_path = nxClientPath + File.separator + "VERSION";
		debug( "Version file path: " + version_path, TEST );
		try{
			// During an update, setClientPath has already pointed versionArgs at the newly
			// unpacked binary, so the version recorded is the new one.
			res = readClientVersion( versionArgs );
			// An empty result means the command printed nothing, or it failed to start
			// (readClientVersion returns "" on IOException).
			if (res == null || res.equals("")){
				versionError = true;
				debug( "Unable to read the client version", PANIC );
			}else{   
				//
				FileWriter fwout = new FileWriter((new File(version_path)));
				// checkNXVersion trims what it reads, so the line ending does not end up in the
				// compared version.
				fwout.write(res+"\r\n");
				//
				debug( "Client VERSION: " + res, DEBUG );
				fwout.close();
			}
		}catch( NullPointerException npe ){
			//
			versionError = true;
			//
			debug( "NullPointerException in createNXVersion()", PANIC );		
		}catch(IOException e){
			//
			versionError = true;
			//
			debug( "Can't create the file version", PANIC );
			//
		}
	}
	//
	// [only for UNIX, not Windows] Setting the privileges for all the nxclient
	//
	private void setPermission(){
		//
		if( osname.equals("Linux") || osname.equals("Mac OS X") || osname.equals("Solaris") ){
			//
			String args[] = {"chmod", "-R", "+x", nxClientPath};
			//
			debug( "Setting permission... "+ args, DEBUG );
			// Marks everything under the client directory executable, recursively, and waits for
			// chmod to finish so the binary can run right after. Other OS names, including
			// Windows, skip this.
			try{
				Process process = Runtime.getRuntime().exec(args);
				process.waitFor();
			}catch (IOException e){
				//
				debug( "IOException in setPermission " + e, DEBUG );
			}catch( InterruptedException ie ){
				//
				debug( "Interrupted Exception in setPermission " + ie, DEBUG );
				//
			}
		}
		//     
	}
	// Execute into the client the command "./nxclient --version"
	//
	private String readClientVersion( String []args ){
		//
		setPermission();
		//
		String clientVersion = "";
		//                
		try{
			//
			Process process = Runtime.getRuntime().exec(args);
			// Only the first output line is read. The text after "Version" plus one separator is
			// kept: "NX Client Version 3.5.0-7" has "Version" at index 10, so the substring starts
			// at 18 and gives "3.5.0-7".
			InputStream in = process.getInputStream();
			InputStreamReader reader = new InputStreamReader( in );
			BufferedReader br = new BufferedReader( reader );
			//
			if( ( clientVersion = br.readLine() ) != null){
				//
				clientVersion = clientVersion.substring( ( clientVersion.indexOf( "Version" ) + 8 ), (clientVersion.length()) );
    			//
				//
			}
			//
			process.waitFor();
			//
			int exitValue = process.exitValue();
			//
			//
			debug( "exitValue= " + exitValue , DEBUG );
			//
		}catch( IOException ioe ){
			//
			debug( "IOException in readClientVersion... " + ioe, DEBUG );
			//
			versionError = true;
			//
		}catch( InterruptedException ie ){
			//
			debug( "Interrupted Exception in readClientVersion... " + ie, DEBUG );
			//
		}
		//
		return clientVersion;
	}
	//
	// Read *.nxs file from the report (url_http connection)
	//
	public boolean readNXSSession( String nxsPath ){
		//
		URL url = null;
		//
		try{                                                                                                                                 
			//
			url = new URL( nxsPath );
			// The session file is copied from the URL into ~/.nx/temp under the short name set by
			// defineProperties, which is the path pluginArgs passes to the client.
			InputStream in = url.openStream(); 
			DataInputStream dis = new DataInputStream( in );
			//
			String fileName = (String)osNames.get("Session Name");
			//
			debug( "Local file location: " + nxPaths.get("session.temp") + File.separator + fileName, TEST );
			//
			createDir( (String)nxPaths.get("session.temp") );
			// The directory is created first because FileOutputStream cannot create missing parent
			// directories.
			OutputStream out = new FileOutputStream( new File( nxPaths.get("session.temp") + File.separator + fileName ) );
			//
			int i = 0;
			// The copy goes one byte per read; read returns -1 at the end of the stream.
			while (( i = dis.read() ) != -1){
				//
				out.write( i );
			}
			//
			in.close();
			//
			out.close();
			//
			return true;
			//
		}catch(MalformedURLException mue){
			//
			debug( "MalformedURLException in readNXSSession...", PANIC );
			// Returning false makes runNxClient report error 3.
			return false;
			// Campo input URL vuoto
			//
		}catch( IOException e ){
			//
			debug( "File session not found on the server", PANIC );
			return false;
			// Problemi con il file server				
			//
		}
	}
	//
	// Remove *.nxs file when the nxplugin is closing
	//
	public void removeNXSSession(){
		//
		String nxSessPath = nxPaths.get("session.temp") + File.separator + osNames.get("Session Name");
		//
		// delete the session file        
		debug( "Deleting session local file... " + nxSessPath , TEST );
		//
		File nxSession = new File( nxSessPath );
		// The result of delete is ignored, so a file that is already gone raises no error.
		nxSession.delete(); 
		//
	}
	//
	// Delete the original nxclient's directory
	//
	public void removeOriginalDir(){
		//
		// delete the old directory    
		if( isToUpdate ){
			// Applies only in update mode, the only case in which nxInstallationClientPath is set.
			// It clears the old installation so its name is free for renameDownloadDir.
			removeDir( new File( nxInstallationClientPath ) );
		}
	}
	//
	// Delete the downloading nxclient's directory
	//
	public void removeTemporaryDir(){
		// Deletes whatever nxClientPath names at the time of the call: the "-install" directory
		// during an update before renameDownloadDir, and the final directory otherwise.
		removeDir( new File( nxClientPath ) );
	}
	//
	// Change name to the downloading directory ...
	//
	public void renameDownloadDir(){
		//
		if( isToUpdate ){
			//
			File dir = new File( nxClientPath );
			// The result of renameTo is ignored. After the move, nxClientPath points at the final
			// directory, so later permission changes and VERSION writes use it.
			File dir2 = new File( nxInstallationClientPath );
			//
			dir.renameTo( dir2 );
			//
			nxClientPath = nxInstallationClientPath;
		}
		//
	}
	//
	// Delete the installation directory
	//
	public void removeInstallDirectory(){     
		// Removes the directory nxClientPath names at the time of the call, then logs that path.
		removeDir( new File( nxClientPath ) );
		debug( "nxClientPath: " + nxClientPath , TEST );
	}
	//
	// Extracting file from the download directory...
	//
	public int extractingLzmaFile( nxapplet nxa ){
		//
		errorCode = -1;
		//
		FileInputStream in= null;
		// fileNameJar is treated as an LZMA-compressed file and decompressed whole into a sibling
		// .jar.
		OutputStream out=null;
		LzmaInputStream zipIn=null;
		//
		String fileOutput;
		try{
			File downloadFile = new File( fileNameJar );
			// The output name cuts the path at its first ".zip" and adds ".jar", so
			// ~/.nx/temp/nxplugin.zip gives ~/.nx/temp/nxplugin.jar; a name without ".zip" just
			// gains ".jar".
			String dnFileName = fileNameJar;
			in = new FileInputStream( downloadFile );
			zipIn = new LzmaInputStream(in);
			//
			int index = dnFileName.indexOf(".zip");
			//
			if( index != -1 ){
				//
				fileOutput=dnFileName.substring( 0, index );
				//
			}else{
				fileOutput = dnFileName;
			}
			//
			fileOutput += ".jar";
			//
			System.out.println("file output... " + fileOutput );
			//
			out =new FileOutputStream( fileOutput );
			// Data is copied in 16 KiB chunks. The loop ends when read returns less than 1 or when
			// the applet sets isInterrupted.
			byte[] buf =new byte[16384];
			int len;
			len=zipIn.read(buf);
			while (len>=1 && nxa.isInterrupted == false){
				out.write(buf,0,len);
				len=zipIn.read(buf);
			}
			//ad-hoc filesystem deallocation
			if( nxa.isInterrupted == true ){
				// On interruption the partial .jar is deleted and the step reports 2.
				errorCode = 2;
				zipIn.close();
				out.close();
				(new File( fileOutput )).delete();
			}
			zipIn.close();
			out.close();
			in=null;
			zipIn=null;
			//
			File ldownloadFile = new File( fileNameJar );
			// The compressed download is deleted whenever the copy finishes without an exception,
			// interrupted or not.
			ldownloadFile.delete();
			//
			fileNameJar = fileOutput;
			//
			System.out.println("file name jar" + fileNameJar);
			//
		}catch(FileNotFoundException e){
			//
			System.out.println( e.getMessage() );
			// FileNotFoundException and other I/O errors both report 0, the extraction failure
			// code.
			errorCode = 0;
			//
		}catch( IOException e ){
			//
			System.out.println( e.getMessage() );
			errorCode = 0;
			//
		}
		//
		return errorCode;
	}
	//
	//
	// Extracting file from the "*.jar" zip archive 
	//
	public int extractingFile( nxapplet nxa ){
		//
		String dirName = nxClientPath;
		//
		try{                                
			//
			ZipEntry ze = null;
			JarInputStream zis = new JarInputStream(new URL( "file:///" + fileNameJar ).openStream());
			debug("new URL( file:/// + fileNameJar )" + new URL( "file:///" + fileNameJar ), DEBUG );
			debug( "zis variable..." + zis, DEBUG );
			while ( ( ze = zis.getNextJarEntry() ) != null && nxa.isInterrupted == false ){
				//
				debug( "Extracting: " + ze + " in " + dirName, TEST );
				// 2048 bytes block size
				byte[] buffer = new byte[2048];
				//
				if (ze.isDirectory()){
					//
					String zipEntryName = ze.getName();
					//
					debug( "Creating directory: " + zipEntryName, TEST );
					// 
					entryFile( dirName, zipEntryName ).mkdirs();
				}else{
					//
					String zipEntryName = ze.getName();
					debug( "Creating file: " + zipEntryName, DEBUG );
					// entryFile rejects names that would land outside dirName. Its IOException is
					// caught below, so such an archive ends extraction with code 0.
					FileOutputStream fos = new FileOutputStream( entryFile( dirName, zipEntryName ) );
                    //
					// 2048 bytes BufferedOutputStream buffer size
					BufferedOutputStream bos = new BufferedOutputStream( fos, 2048 );
					int len;                                        //
					// read returns -1 at the end of the current entry, not at the end of the whole
					// archive.
					while ((len = zis.read( buffer, 0, 2048 )) != -1) {
						bos.write( buffer, 0, len );
					}
					bos.flush();
					bos.close();
				}
				//ad-hoc filesystem deallocation
				if( nxa.isInterrupted == true ){
					// errorCode is not reset at the start of this method, so on success it keeps
					// the value left by the previous step.
					errorCode = 2;
				}
			}
			// The jar is deleted after unpacking, including when extraction was interrupted.
			zis.close();
			(new File( fileNameJar )).delete();
		}catch(IOException e){
			errorCode = 0;
		}
		//
		return errorCode;
	}
	//
	// Resolve an archive entry name inside the extraction directory
	//
	private File entryFile( String dirName, String entryName ) throws IOException {
		// Both paths are made canonical, which resolves ".." and symbolic links before the
		// comparison.
		File base = new File( dirName ).getCanonicalFile();
		File target = new File( base, entryName ).getCanonicalFile();
		String basePath = base.getPath();
		// Adding the trailing separator stops a sibling such as /x/pluginB from passing as being
		// inside /x/plugin.
		if( !basePath.endsWith( File.separator ) ){
			basePath += File.separator;
		}
		// The base itself is accepted, e.g. for an entry "./". "../Windows/a" under
		// ~/.nx/plugin/Linux resolves to ~/.nx/plugin/Windows/a, fails the prefix test and throws.
		if( !target.equals( base ) && !target.getPath().startsWith( basePath ) ){
			throw new IOException( "Archive entry outside the extraction directory: " + entryName );
		}
		return target;
	}
	//
	// Download the nxplugin* archive
	//
	public int readWebJar( nxapplet nxa ) {
		//
		String dn = nxDownloadClientPath;
		//
		debug( "Downloading directory... " + dn, DEBUG );
		//
		createDir( dn );
		//
		try{
			//
			FileOutputStream out = null;
			// The default URL is used when it was reachable and a download or an update is needed.
			// Otherwise the table entry keyed by the OS name (a base URL) is joined with the
			// server version string.
			String urlprop = "";
			//
			if ( (isToDownloaded == true) && ( defaultClient == true ) ){
				//
				urlprop=defaultPluginUrl;
				//
			}else if ( (isToUpdate == true ) && ( defaultClient == true ) ) {
				//
				urlprop=defaultPluginUrl;
				//
			}else{
				//
				// or download a new version on the server
				//
				urlprop = osNames.get( osname ) + newNXClient;
				//
			}
			//
			URL url = new URL( urlprop );
			// The local file name is the last segment of the URL, placed in the download
			// directory.
			fileNameJar = url.toString();
			fileNameJar = fileNameJar.substring( fileNameJar.lastIndexOf("/")+1 );
			fileNameJar  = nxDownloadClientPath + File.separator + fileNameJar;
			System.out.println( fileNameJar );
			//
			out = new FileOutputStream( fileNameJar );
			//
			debug( "Downloading filename jar: " + fileNameJar + "...", TEST );
			//
			URLConnection URLConn = url.openConnection();
			URLConn.connect();
			debug( "File Length: " + URLConn.getContentLength() +" B", DEBUG );
			InputStream Fin = URLConn.getInputStream();
			int c;
			//
			int j=0;
			int k=0;
			// The server may report no length (-1) or zero; a zero length makes the progress
			// division below throw ArithmeticException, which the first catch absorbs.
			int contentLength=URLConn.getContentLength();
			//
			// Dimensione della barra di download
			final int tmpDim = 65536;
			//
			debug( "Dimensione del buffer..." + tmpDim +"B", DEBUG );
			//
			long startt=new Date().getTime();
			//
			j=0;         
			k=0;
			//
			int intArray[] = new int[tmpDim];
			//
			while( nxa.isInterrupted == false ){
				//
				c=Fin.read();
				//
				// Interruzione per la fine del file
				if( c==-1 ){
					//
					for(int i=0;i<j;i++) out.write(intArray[i]);
					//
					break;
					//
  				}
				//
				intArray[j]=c;
				j+=1;
				//
				// Impostazione della barra di download
				if( j == tmpDim ){
					//
					j=0;
					k++;
					download = (int)( ( 100L * ( k * tmpDim ) ) / contentLength );                        
					//                        
					nxa.offset = download;
					// The applet is asked to repaint after each block so its progress bar shows
					// the new offset.
					nxa.repaint();
					//
					for(int i=0; i < tmpDim; i++) out.write(intArray[i]);
					//
				}
			}       
			//
			out.close();
			Fin.close();
			//
			long st=(new Date().getTime() - startt)/1000;
			// A download shorter than one second makes st zero; the ArithmeticException that
			// follows is caught after both streams have already been closed.
			debug( "Download terminated in " + st + " seconds with average speed: " + (URLConn.getContentLength()/st)+ "B/s", DEBUG );
			//
		}catch( ArithmeticException ae ){
			//
			// zero content length or download time: ignored
			//
		}catch(MalformedURLException e){                        
			//
			errorCode = 1;
			//
		}catch(IOException e){
			//
			errorCode = 1;
			//
		}
		//
		if( nxa.isInterrupted == true ){
			//
			errorCode = 2;
			//
			File fileJarName = new File( fileNameJar );
			// An interrupted download leaves a partial archive; it is deleted and the step reports
			// 2, overriding any earlier code.
			fileJarName.delete();
			//
		}
		//
		return errorCode;
		//
	}
	//
	// Check NX Client version
	//
	private boolean checkNXVersion(){
		//
		String nxPlugin = "";
		boolean check = false;		
		//
		if( ( new File( nxClientPath + File.separator + "VERSION" ) ).exists() ){
			//
			nxPlugin = nxClientPath + File.separator + "VERSION";
			//
			check = true;
		}
		//
		if( check ){
			//
			try{ 
				// Every line is appended and the whole text is trimmed, so "3.5.0-7\r\n" becomes
				// "3.5.0-7".
				BufferedReader r = new BufferedReader( new FileReader(nxPlugin) );
				//
				String strLine = "";
				String sentence = "";
				while ( ( strLine = r.readLine() ) != null ){
					//
					sentence = ( sentence + strLine + "\n" ).trim();  
				}
				//
				r.close();
				//
				version = sentence;
				//
				debug( "Version of the installed plugin: = " + version, TEST );
				//
				return true;
			}catch( IOException ie ){
				//
				debug( "IOException in checkNXVersion", TEST );
				// A file that exists but cannot be read counts as no installed client, which
				// NXAppInit turns into a download.
				return false;
			}catch( NullPointerException ne ){
				//
				debug( "NullPointerException in checkNXVersion", TEST );
				return false;
			}
		}
		return false;
	}
	//
	// Debugging client messages
	//
	public void debug(String str, int debuglevel ){
		//
		if ( debuglevel <= LOGLEVEL){
			//
			System.out.println( str );
			//
		}
	}
	//
	// Real NX client launching
	//
	public int runNxClient( nxapplet nxa ){
		//
		int errorCode = -1;
		//
		// change the nxplugin directory privileges
		//
		setPermission();
		//
		//
		// read the session file
		//
		if( readNXSSession( (String)osNames.get("session") ) ){                                 
			//
			try{
				// A local errorCode shadows the field here, so this method leaves the field
				// untouched. It returns -1 when the client was started, 3 when the session file
				// could not be fetched, and 4 when the launch threw. The process's standard
				// output, the process, the applet and this object are handed to a
				// ProcessStreamReader that is then started.
				Process p = Runtime.getRuntime().exec(pluginArgs);
				new ProcessStreamReader(
					"STDIN", p.getInputStream(), p, nxa, this ).start();
			}catch( Exception e ){
				//
				debug( "Exception in runNxClient ..." + e, DEBUG );
				//
				removeNXSSession();
				//
				errorCode = 4;
				//
			}
			//
		}else{
			// Without the session file the client is not started, since pluginArgs points at that
			// file.
			errorCode = 3;
		}
		//
		//
		return errorCode;
		//
	}
	//
}
//
//
//EOF
