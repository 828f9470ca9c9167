/*
 * Lists every main navigation entry and groups the entries into one EnumSet per dropdown: orders,
 * payments, cash management, AWV and settings. The five checks tell which dropdown holds the entry
 * a page passes. Each constant is in exactly one set. A new constant must also be added to its
 * group's set, or no dropdown is marked when its page is shown.
 */
package views;

import java.util.EnumSet;

/**
 * The entries of the main navigation. A page passes its entry to the main template, which marks
 * that entry and its dropdown as active.
 */
public enum Menu {
	// Orders
	DesOverview, DesSigned, DesCancelled, Fetched, Sent, SendFolderFiles, Notifications,
	// Payments
	OpenPayments, SignedPayments, PeriodicPayments, PaymentTemplates, Originators, Recipients, SepaMandates,
	// Cash management
	CmAccountoverview, Bookings, Dti, Balances, Balancelists, Conversions, AutExports, AutExportsFiles, PDFStatements,
	// AWV
	AwvNotifications, AwvParticipants,
	// Settings
	Tenants, Banks, Accounts, FetchSchedule, SendFolders, Users, Preferences, Settings, Yubikeys, SyncWithApp, Logs,
	SendTraces;

	/**
	 * The sets are built from the constants above, so contains is a constant-time bit test on the
	 * entry's ordinal. The groups' sizes are 7, 7, 9, 2 and 12, which together cover all 37
	 * constants.
	 */
	private static final EnumSet<Menu> ORDERS = EnumSet.of(DesOverview, DesSigned, DesCancelled, Fetched, Sent,
			SendFolderFiles, Notifications);
	private static final EnumSet<Menu> PAYMENTS = EnumSet.of(OpenPayments, SignedPayments, PeriodicPayments,
			PaymentTemplates, Originators, Recipients, SepaMandates);
	private static final EnumSet<Menu> CM = EnumSet.of(CmAccountoverview, Bookings, Dti, Balances, Balancelists,
			Conversions, AutExports, AutExportsFiles, PDFStatements);
	private static final EnumSet<Menu> AWV = EnumSet.of(AwvNotifications, AwvParticipants);
	private static final EnumSet<Menu> SETTINGS = EnumSet.of(Tenants, Banks, Accounts, FetchSchedule, SendFolders,
			Users, Preferences, Settings, Yubikeys, SyncWithApp, Logs, SendTraces);

	/**
	 * A null menu gives false here and in the four checks below, so no dropdown is marked active.
	 */
	public static boolean isOrdersMenu(Menu menu) {
		return menu != null && ORDERS.contains(menu);
	}

	public static boolean isPaymentsMenu(Menu menu) {
		return menu != null && PAYMENTS.contains(menu);
	}

	public static boolean isCmMenu(Menu menu) {
		return menu != null && CM.contains(menu);
	}

	public static boolean isAwvMenu(Menu menu) {
		return menu != null && AWV.contains(menu);
	}

	public static boolean isSettingsMenu(Menu menu) {
		return menu != null && SETTINGS.contains(menu);
	}
}
