package de.garvovio.banking.api;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.util.BLLogger;

/**
 * The icons a bank can be shown with: the icons the application brings (registered by name, e.g.
 * "z_blue.ico", served from the resource folder /bank) and the image files of the workspace
 * folder "bankicons" (by path).
 */
public class BankIcons {

	/** The icon of a bank that has none. */
	static final String DEFAULT_ICON = "z_blue.ico";

	private final List<String> icons = new ArrayList<>();
	private final BLLogger logger;

	public BankIcons(File workspace, BLLogger logger) {
		this.logger = logger;
		File dir = new File(workspace, "bankicons");
		File[] files = dir.listFiles(f -> f.isFile() && f.getName().matches("(?i).*\\.(ico|png|gif|jpe?g)"));
		if (files != null) {
			for (File f : files) {
				icons.add(f.getAbsolutePath());
			}
		}
	}

	/**
	 * Adds an icon of the application, by its file name.
	 */
	public void register(String icon) {
		if (icon != null && !icon.isEmpty() && getBankIcon(icon) == null) {
			icons.add(icon);
		}
	}

	public List<String> getIcons() {
		return new ArrayList<>(icons);
	}

	public String getDefaultIcon() {
		return DEFAULT_ICON;
	}

	/**
	 * @return the known icon whose file name is the given one's, or null
	 */
	public String getBankIcon(String icon) {
		if (icon == null) {
			return null;
		}
		String name = new File(icon).getName();
		for (String known : icons) {
			if (new File(known).getName().equals(name)) {
				return known;
			}
		}
		return null;
	}

	/**
	 * @return the bank's icon, or the default icon if it has none or an unknown one
	 */
	public String getBankIcon(BankSettings bank) {
		String icon = bank == null ? null : getBankIcon(bank.getIcon());
		return icon != null ? icon : getDefaultIcon();
	}

	/**
	 * Sets and saves the bank's icon.
	 */
	public void setBankIcon(BankSettings bank, String icon) {
		bank.setIcon(icon);
		bank.save();
		logger.logInfo("Icon of bank " + bank.getDisplayName() + " set to " + icon);
	}
}
