package de.garvovio.banking.api;

import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.ClusterNode;
import de.garvovio.banking.database.vo.CmPage;
import de.garvovio.banking.database.vo.CmPdfStatement;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.database.vo.DsOpenOrder;
import de.garvovio.banking.database.vo.DsOrderDetails;
import de.garvovio.banking.database.vo.Fetch;
import de.garvovio.banking.database.vo.Notification;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.banking.database.vo.WorkspaceFile;

import java.io.File;
import java.util.List;

/**
 * this class holds all methods, which are necessary to access the file system
 * 
 * it is supposed to be used to access all files in the file system
 * 
 * each file is associated with a prefix, which defines where it is stored, 
 * e.g. BKI means that this files root path is the bki directory of the workspace
 * 
 * each file is associated with a path, which is the local path relative to the
 * prefix's directory
 * 
 * Files are always identified by a workspace file entity bean, which hold this
 * information (prefix and relative path) and information which node holds this file.
 */
public class WorkspaceFileSystem {
	
	/**
	 * Directory for CM files
	 */
	public static File CM_DIRECTORY;
	
  /**
   * Directory for (DTI) reports
   */
	public static File DTI_DIRECTORY;

  /**
   * Directory for generated (BKA) pdf files
   */
	public static File BKA_DIRECTORY;

  /**
   * Directory for imported (BKI) pdf files
   */
	public static File BKI_DIRECTORY;
	
	/**
	 * Directory for fetched data
	 */
  public static File FETCH_DIR;

  /**
   * Directory for sent data
   */
  public static File SENT_DIR;

  /**
   * Directory for notifications
   */
  public static File NOTIFICATION_DIR;

  /**
   * Directory for DS orders
   */
  public static File DS_DIRECTORY;
	
  /**
   * Directory for temporary files
   */
  public static File TEMP_DIRECTORY;

  /**
   * Initializes the directories with respect to given workspace directory.
   * 
   * @param workspace
   */
  public static void initialize(File workspace) {
    // initialize must run before any file lookup. Until then every directory is null, and toFile
    // resolves stored paths against the working directory.
    CM_DIRECTORY = new File(workspace, "cm");
    DTI_DIRECTORY = new File(workspace, "dti");
    BKA_DIRECTORY = new File(workspace, "bka");
    BKI_DIRECTORY = new File(workspace, "bki");
    // Fetched and sent data share one "data" parent, so their relative paths must not be mixed up
    // between the two prefixes.
    FETCH_DIR = new File(new File(workspace, "data"), "fetched");
    SENT_DIR = new File(new File(workspace, "data"), "sent");
    NOTIFICATION_DIR = new File(workspace, "notifications");
    DS_DIRECTORY = new File(workspace, "ds");
    TEMP_DIRECTORY = new File(workspace, "tmp");
  }
	
	/**
	 * Null means no cluster node is known; createFile, getFile and CleanUpScheduler then skip all
	 * node bookkeeping.
	 */
	public static final ClusterNode MY_NODE = ClusterNode.getThisNode();
	
  public static String AUT_EXPORT_BASE_PATH = null;
	
	private static FileSync FILE_SYNC = null;
	
	public static interface FileSync {
		public void getFile(WorkspaceFile file, File localFile);
	}
	
	/**
	 * The workspace file system might be initialized without FileSync that means all files are expected to be stored locally.
	 * Otherwise a file that is missing locally is requested from the FileSync when accessing getFile().
	 * 
	 * @param fileSync the way to access files on a remote file system
	 */
	public static void setFileSync(FileSync fileSync) {
		FILE_SYNC = fileSync;
	}
	
	/**
	 * Returns null for any prefix not listed here; createFile then stores the absolute path, and
	 * toFile resolves it on its own.
	 */
	private static File getDirectory(WorkspaceFile.Prefix prefix) {
		File file;
		switch(prefix) {
		case BKA:
			file = BKA_DIRECTORY;
			break;
		case BKI:
			file = BKI_DIRECTORY;
			break;
		case CM:
			file = CM_DIRECTORY;
			break;
    case DATA_FETCHED:
      file = FETCH_DIR;
      break;
    case DATA_SENT:
      file = SENT_DIR;
      break;
		case DTI:
			file = DTI_DIRECTORY;
			break;
    case DS:
      file = DS_DIRECTORY;
      break;
    case NOTIFICATIONS:
      file = NOTIFICATION_DIR;
      break;
		case TEMPORARY_FILE:
			file = TEMP_DIRECTORY;
			break;
		default:
			file = null;
		}
		return file;
	}
	
	/**
	 * assume an already existing file on a local path. Assume its relative path according to the given prefix will
	 * apply (this is if the relative path is the same string as the file system path apart from the directory prefix)
	 * while the prefix is defined by the directory at which the given file is stored.
	 * 
	 * @param prefix
	 * @param localFile
   * @param size
   * @param md5Hash
   * @param sha256Hash
	 * @return an entity representing the definition of this file in the workspace file system
	 */
	public static WorkspaceFile createFile(WorkspaceFile.Prefix prefix, File localFile, long size, String md5Hash, String sha256Hash) {
		
	  // A size of 0 is read as "unknown" and replaced by the length on disk; a truly empty file
	  // yields 0 either way.
	  if (size == 0) {
	    size = localFile.length();
	  }
	  
	  WorkspaceFile workspaceFile = new WorkspaceFile();
		workspaceFile.setPrefix(prefix);
		workspaceFile.setSize(size);
		workspaceFile.setSha256Hash(sha256Hash);
		workspaceFile.setMd5Hash(md5Hash);

		// calculate path
		File parentDir = getDirectory(prefix);
		if (parentDir == null) {
			workspaceFile.setPath(localFile.getAbsolutePath());
		}
		else 
		{
			// Precondition: localFile must lie below the prefix directory, which is not checked.
			// The leading separator is kept, e.g. /ws/bki/2020/a.pdf under /ws/bki becomes
			// "/2020/a.pdf".
			workspaceFile.setPath(localFile.getAbsolutePath().substring(parentDir.getAbsolutePath().length()));
		}

		if (MY_NODE != null) {
			workspaceFile.getClusterNodes().add(MY_NODE);
		}
		
		workspaceFile.save();

		return workspaceFile;
	}
	
	/**
	 * Null is ignored. The entity row is only flagged as deleted; CleanUpScheduler removes it
	 * later.
	 */
	public static void delete(WorkspaceFile wf) {
    if(wf == null){
      return;
    }
		File f = toFile(wf);
		if (f.isFile()) {
			// TODO at the moment, we delete files immediately
			f.delete();
		}
		
		wf.setDeleted(true);
		wf.save();
	}
	
	
	public static File toFile(WorkspaceFile wf) {
		String name;
		// Stored paths may use either separator, so the foreign one is turned into the local one,
		// e.g. "\2020\a.pdf" becomes "/2020/a.pdf" on Unix.
		if(File.separatorChar == '/') {
			name = wf.getPath().replace('\\', File.separatorChar);
		}
		else
		{
			name = wf.getPath().replace('/', File.separatorChar);
		}
		return new File(getDirectory(wf.getPrefix()), name);
	}
	
	/**
	 * Gets the referenced file from the local file system if it is available there, otherwise tries
	 * to load it from the FileSync module if available (see setFileSync())
	 * 
	 * @param wf the entity bean objects defining the local file
	 * @return the local file, which might not exist
	 */
	public static File getFile(WorkspaceFile wf) {
		
		// The returned File may not exist; callers must check it themselves.
		File toReturn = toFile(wf);
		
		if (toReturn.isFile()) {
			// local file exists
		}
		else
		{
			if (FILE_SYNC!= null) {
				// try to get the remote file
				FILE_SYNC.getFile(wf, toReturn);
			}
			
			if (!toReturn.isFile()) {
				// A missing file is only logged and never throws.
				System.out.println("File " + toReturn.getAbsolutePath() + " not found or not a file");
			}
			else if (MY_NODE != null && !wf.getClusterNodes().contains(MY_NODE)) {
			  // we successfully imported the file from FILE_SYNC
				wf.getClusterNodes().add(MY_NODE);
				wf.save();
			}
		}
		
		return toReturn;
	}
  
  /**
   * Runs in one of two modes. Without a node, it removes flagged files and their rows. With a
   * node, it only drops this node's copy and detaches the node from the entity.
   */
  public static class CleanUpScheduler implements Runnable {
    
    @Override
    public void run() {
      
      if (MY_NODE == null) {
        // We found all deleted files
        List<WorkspaceFile> deletes = WorkspaceFile.findDeletedFiles();
        for (WorkspaceFile file : deletes) {
          
          // Make sure, file is deleted
          if (WorkspaceFile.findExisting(file) == null) {
            File f = toFile(file);
            if (f.isFile()) {
              f.delete();
            }
          }
          
          // Make extra sure there are no references left
          boolean foundReference = false;
          // Rows with TEMPORARY_FILE or any unlisted prefix are never checked for references, so
          // they are always removed.
          switch (file.getPrefix()) {
            case BKA:
            case BKI:
              if (DB.<CmPdfStatement>find(CmPdfStatement.class).where().eq("localFile", file).findCount() > 0) {
                foundReference = true;
                System.out.println("file " + file.getPath() + " (Prefix: " + file.getPrefix() + ") still referenced, but marked as deleted");
              }
              break;
            case CM:
            case DTI:
              if (DB.<CmStatement>find(CmStatement.class).where().eq("file", file).findCount() > 0) {
                foundReference = true;
              }
              if (DB.<CmPage>find(CmPage.class).where().eq("file", file).findCount() > 0) {
                foundReference = true;
              }
              break;
            case DATA_FETCHED:
              if (DB.<Fetch>find(Fetch.class).where().eq("file", file).findCount() > 0) {
                foundReference = true;
              }
              break;
            case DATA_SENT:
              if (DB.<Send>find(Send.class).where().eq("file", file).findCount() > 0) {
                foundReference = true;
              }
              break;
            case DS:
              if (DB.<DsOpenOrder>find(DsOpenOrder.class).where().eq("orderData", file).findCount() > 0) {
                foundReference = true;
              }
              if (DB.<DsOrderDetails>find(DsOrderDetails.class).where().eq("dataFile", file).findCount() > 0) {
                foundReference = true;
              }
              break;
            case NOTIFICATIONS:
              if (DB.<Notification>find(Notification.class).where().eq("file", file).findCount() > 0) {
                foundReference = true;
              }
              break;
            default:
              break;
          }
          
          // A row that is still referenced stays flagged and is checked again on the next run.
          if (foundReference) {
            System.err.println("file " + file.getPath() + " (Prefix: " + file.getPrefix() + ") still referenced, but marked as deleted");
          }
          else {
            DB.delete(file);  
          }
          
        }
        
      }
      else {
        // We found all deleted files this node has locally
        List<WorkspaceFile> deletes = WorkspaceFile.findFilesToDelete(MY_NODE);
        for (WorkspaceFile fileToDelete : deletes) {
          
          // Make sure, file is deleted
          if (WorkspaceFile.findExisting(fileToDelete) == null) {
            File f = toFile(fileToDelete);
            if (f.isFile()) {
              f.delete();
            }
          }

          // The row is removed only after the last node has dropped it. Until then it is saved so
          // the remaining nodes still find it.
          fileToDelete.getClusterNodes().remove(MY_NODE); 
          if (fileToDelete.getClusterNodes().isEmpty()) {
            DB.delete(fileToDelete);
          }
          else {
            fileToDelete.save();  
          }
          
        }
        
      }
      
    }
    
  }

}
