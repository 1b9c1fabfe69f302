/*
 * Pairs a resource file name with the directory that SslIfwJni.init copies it into.
 */
package ip;

class FileInfo {

	private String fileName;
	
	private String fileDestLocation;
	
	FileInfo(String fileName,String fileDestLocation) {
		this.fileName = fileName;
		this.fileDestLocation = fileDestLocation;
	}
	public String getFileName() {
		return this.fileName;
	}
	
	public String getFileDestLocation() {
		return this.fileDestLocation;
	}
}
