package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A node of a cluster of application servers sharing the database. The primary node runs the
 * schedulers; the others ask it over HTTP, with the node's secret in a header. A node knows itself
 * by its base URL, set as system property de.garvovio.banking.Node (node_url in config.ini).
 */
@Entity
@Table(name = "cluster_node")
public class ClusterNode {
	private static final long serialVersionUID = 1L;

	static final String NODE_PROPERTY = "de.garvovio.banking.Node";

	@Id
	private Integer id;
	@Column(name = "base_url", nullable = false)
	private String baseURL;
	private String secret;
	private boolean primaryNode;

	public ClusterNode() {
	}

	/** The primary node, or null without a cluster. */
	public static ClusterNode getPrimary() {
		return DB.find(ClusterNode.class).where().eq("primaryNode", true).setMaxRows(1).findOne();
	}

	/** The node this server runs as, or null if it is no cluster node. */
	public static ClusterNode getThisNode() {
		String url = System.getProperty(NODE_PROPERTY);
		if (url == null) return null;
		return DB.find(ClusterNode.class).where().eq("baseURL", url).setMaxRows(1).findOne();
	}

	public boolean isPrimary() {
		return primaryNode;
	}

	public Integer getId() {
		return id;
	}

	public String getBaseURL() {
		return baseURL;
	}

	public String getSecret() {
		return secret;
	}
}
