/*
 * Records a workspace file: its path, its kind (prefix), its size, its MD5 and SHA-256 hashes, the
 * cluster nodes that hold a copy, and a deleted flag. Deletion is only a flag: deleteByBankAndType
 * sets it, and findDeletedFiles and findFilesToDelete later find the flagged rows, the latter per
 * node. findFilesByNode and findFilesMissingOnNode list the live files a node has or lacks.
 * findExisting finds an earlier live file of the same kind and content.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.Query;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

@Entity
@Table(name = "workspace_file")
public class WorkspaceFile {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	@ManyToMany
	private List<ClusterNode> clusterNodes;
	/**
	 * Defaults to false; every live-file query filters on it.
	 */
	private boolean deleted;
	private String md5Hash;
	private String path;
	private WorkspaceFile.Prefix prefix;
	private String sha256Hash;
	private Long size;

	public WorkspaceFile() {
	}

	/**
	 * Marks the bank's files of the kind (fetched, sent, notification files) as deleted.
	 */
	public static int deleteByBankAndType(WorkspaceFile.Prefix prefix, BankSettings bank) {
		List<Integer> ids = new ArrayList<>();
		// Files are reached through the bank's Fetch, Send and Notification rows whose file has
		// the prefix. A file referenced by several rows is added more than once, which the IN list
		// tolerates.
		for (Fetch f : DB.find(Fetch.class).where().eq("bank", bank).eq("file.prefix", prefix).findList()) ids.add(f.getFile().getId());
		for (Send s : DB.find(Send.class).where().eq("bank", bank).eq("file.prefix", prefix).findList()) ids.add(s.getFile().getId());
		for (Notification n : DB.find(Notification.class).where().eq("bank", bank).eq("file.prefix", prefix).findList()) ids.add(n.getFile().getId());
		// Returning early keeps an empty list out of the IN clause. Otherwise the method returns
		// the count of rows flagged.
		if (ids.isEmpty()) return 0;
		return DB.createUpdate(WorkspaceFile.class, "UPDATE WorkspaceFile SET deleted = :deleted WHERE id IN (:ids)")
			.setParameter("deleted", true).setParameter("ids", ids).execute();
	}

	public static List<WorkspaceFile> findDeletedFiles() {
		return DB.find(WorkspaceFile.class).where().eq("deleted", true).findList();
	}

	/**
	 * A stored file of the same kind with the same content, or null.
	 */
	public static WorkspaceFile findExisting(WorkspaceFile file) {
		// Without a SHA-256 hash there is no lookup; the MD5 hash is never used for matching.
		if (file.getSha256Hash() == null) return null;
		// Ordering by id and taking one row picks the lowest-id match when several live files
		// share the hash and prefix.
		return DB.find(WorkspaceFile.class).where().eq("sha256Hash", file.getSha256Hash()).eq("prefix", file.getPrefix()).eq("deleted", false)
			.orderBy("id").setMaxRows(1).findOne();
	}

	public static Query<WorkspaceFile> findFilesByNode(ClusterNode clusterNode) {
		return DB.find(WorkspaceFile.class).where().eq("clusterNodes.id", clusterNode.getId()).eq("deleted", false).query();
	}

	/**
	 * The files not yet copied to the cluster node.
	 */
	public static Query<WorkspaceFile> findFilesMissingOnNode(ClusterNode clusterNode) {
		// The subquery selects the ids of files linked to the node. The outer query keeps the live
		// files not among them, so flagged files never appear here.
		return DB.find(WorkspaceFile.class).where().eq("deleted", false)
			.notIn("id", DB.find(WorkspaceFile.class).select("id").where().eq("clusterNodes.id", clusterNode.getId()).query()).query();
	}

	/**
	 * The deleted files the cluster node still holds.
	 */
	public static List<WorkspaceFile> findFilesToDelete(ClusterNode clusterNode) {
		// Matches files that are both flagged and still linked to the node.
		return DB.find(WorkspaceFile.class).where().eq("deleted", true).eq("clusterNodes.id", clusterNode.getId()).findList();
	}

	public List<ClusterNode> getClusterNodes() {
		return clusterNodes;
	}

	public Integer getId() {
		return id;
	}

	public String getMd5Hash() {
		return md5Hash;
	}

	public String getPath() {
		return path;
	}

	public WorkspaceFile.Prefix getPrefix() {
		return prefix;
	}

	public String getSha256Hash() {
		return sha256Hash;
	}

	public Long getSize() {
		return size;
	}

	public void save() {
		DB.save(this);
	}

	public void setDeleted(boolean flag) {
		this.deleted = flag;
	}

	public void setMd5Hash(String value) {
		this.md5Hash = value;
	}

	public void setPath(String value) {
		this.path = value;
	}

	public void setPrefix(WorkspaceFile.Prefix prefix) {
		this.prefix = prefix;
	}

	public void setSha256Hash(String value) {
		this.sha256Hash = value;
	}

	public void setSize(Long value) {
		this.size = value;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public static enum Prefix {
		DATA_FETCHED, TEMPORARY_FILE, DATA_SENT, ABSOLUTE_FILE, DS, NOTIFICATIONS, BKA, BKI, CM, DTI;
	}
}
