/*
 * Models the groups a SCIM endpoint exposes, and maps each group's membership onto stored user
 * data: the admin flag, per-user banking preferences, and a user's tenant or managed-tenant lists.
 * Fixed groups are anonymous subclasses held in constants and registered by UUID in a static map.
 * A members group and an admins group are built on demand for each tenant. Callers find groups
 * through getGroup, getAllGroups or getGroups. They then use isMember, setMembershipStatus and
 * getMembers, which check isUsed before delegating to the protected hooks each subclass supplies.
 * getJsonRepresentation renders a group, optionally with member references, as a SCIM 2.0 Group
 * resource.
 */
package controllers.branding.scim;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.util.GeneralUtils;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.OrderType;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.UserPermission;
import de.garvovio.banking.preferences.PreferenceConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Base of every group: subclasses supply identity and the two storage hooks, and may override
 * getMembersInternal. The public membership methods add the isUsed gate, and for writes the no-op
 * check, on top of those hooks.
 */
public abstract class SCIMGroup {
    /**
     * Registry of the fixed groups keyed by UUID, filled by the static block below; it must stay
     * declared before that block so the map exists when the block runs. Tenant groups are not
     * stored here and are rebuilt on each lookup.
     */
    private static final Map<UUID, SCIMGroup> STATIC_GROUPS_BY_UUID = new HashMap<>();
    /**
     * Membership is the user's admin flag; joining or leaving sets the flag and saves the user at
     * once.
     */
    private static final SCIMGroup ADMIN_GROUP = new SCIMGroup(){
        public boolean isUsed() {
            return true;
        }
        public UUID getUUID() {
            // The fixed UUID is both the group's SCIM id and its registry key; changing it makes
            // getGroup miss ids that clients already hold.
            return UUID.fromString("13ce9e90-7109-4df4-9522-b14cc931173b");
        }
        public String getDisplayName(){
            return "Administrators";
        }
        // Reads the admin flag alone, so an admin who is also a super admin counts as a member
        // here even though getMembersInternal leaves them out.
        protected boolean isMemberInternal(User userToCheck){
            return userToCheck.isAdmin();
        }
        // Returns true unconditionally; the case where the user already has the requested status
        // is filtered earlier by setMembershipStatus.
        protected boolean setMembershipStatusInternal(User user, boolean status){
            user.setAdmin(status);
            user.save();
            return true;
        }
        // Starts from the stored admins instead of scanning every user, then drops super admins
        // from the listing.
        protected List<User> getMembersInternal(){
            return User.getAllAdmins().stream().filter(Predicate.not(GeneralUtils::isSuperAdmin)).collect(Collectors.toList());
        }
    };
    /**
     * The three salary groups share the single string preference SALARY_PERMISSIONS, so one stored
     * value decides which of them a user is in. Joining one overwrites that value and leaving
     * writes NO. Example: a user holding PARTIAL who is added here gets FULL and thereby drops out
     * of the PARTIAL group.
     */
    private static final SCIMGroup PREFERENCE_GROUP_SALARY_PERMISSIONS_FULL = new SCIMGroup(){
        public boolean isUsed() {
            return true;
        }
        public UUID getUUID() {
            return UUID.fromString("fd16a988-da56-4746-adfe-9977004082ba");
        }
        public String getDisplayName(){
            return "Users with permission to see and create salary payments";
        }
        protected boolean isMemberInternal(User userToCheck){
            // A new store bound to the banking application and this user is built on every call,
            // so each check reads the user's current value.
            DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, userToCheck);
            String permission = preferenceStore.getString(PreferenceConstants.SALARY_PERMISSIONS);
            // Compares against the same toString form that setMembershipStatusInternal writes,
            // which keeps reads and writes consistent.
            return permission.equals(PreferenceConstants.SALARY_PERMISSION.FULL.toString());
        }
        // Removal writes NO without looking at the old value. Through setMembershipStatus it runs
        // only when the user holds FULL, so a user holding PARTIAL is not reset by leaving this
        // group.
        protected boolean setMembershipStatusInternal(User user, boolean status){
            DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user);
            if (status){
                preferenceStore.setValue(PreferenceConstants.SALARY_PERMISSIONS, PreferenceConstants.SALARY_PERMISSION.FULL.toString());
            }else{
                preferenceStore.setValue(PreferenceConstants.SALARY_PERMISSIONS, PreferenceConstants.SALARY_PERMISSION.NO.toString());
            }
            return true;
        }
    };
    /**
     * Same scheme as the FULL group, matching PARTIAL. Without a getMembersInternal override,
     * listing falls back to the base scan, which builds a preference store for every user.
     */
    private static final SCIMGroup PREFERENCE_GROUP_SALARY_PERMISSIONS_PARTIAL = new SCIMGroup(){
        public boolean isUsed() {
            return true;
        }
        public UUID getUUID() {
            return UUID.fromString("f5071d5e-b6cb-406b-a205-83d25b857591");
        }
        public String getDisplayName(){
            return "Users with permission to only see salary payments during signing (without amounts)";
        }
        protected boolean isMemberInternal(User userToCheck){
            DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, userToCheck);
            String permission = preferenceStore.getString(PreferenceConstants.SALARY_PERMISSIONS);
            return permission.equals(PreferenceConstants.SALARY_PERMISSION.PARTIAL.toString());
        }
        // Leaving writes NO; via setMembershipStatus this happens only while the user currently
        // holds PARTIAL.
        protected boolean setMembershipStatusInternal(User user, boolean status){
            DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user);
            if (status){
                preferenceStore.setValue(PreferenceConstants.SALARY_PERMISSIONS, PreferenceConstants.SALARY_PERMISSION.PARTIAL.toString());
            }else{
                preferenceStore.setValue(PreferenceConstants.SALARY_PERMISSIONS, PreferenceConstants.SALARY_PERMISSION.NO.toString());
            }
            return true;
        }
    };
    /**
     * Third member of the salary family, matching PARTIAL_NO_DETAILS; joining replaces a FULL or
     * PARTIAL value the user had.
     */
    private static final SCIMGroup PREFERENCE_GROUP_SALARY_PERMISSIONS_PARTIAL_NO_DETAILS = new SCIMGroup(){
        public boolean isUsed() {
            return true;
        }
        public UUID getUUID() {
            return UUID.fromString("0be4cd77-1cd5-43c6-a43e-60a51ee4a3b2");
        }
        public String getDisplayName(){
            return "Users with permission to only see salary payments during signing (without amounts or details)";
        }
        protected boolean isMemberInternal(User userToCheck){
            DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, userToCheck);
            String permission = preferenceStore.getString(PreferenceConstants.SALARY_PERMISSIONS);
            return permission.equals(PreferenceConstants.SALARY_PERMISSION.PARTIAL_NO_DETAILS.toString());
        }
        // Same write rule as the other salary groups: the new value on join, NO on leave, and true
        // returned either way.
        protected boolean setMembershipStatusInternal(User user, boolean status){
            DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user);
            if (status){
                preferenceStore.setValue(PreferenceConstants.SALARY_PERMISSIONS, PreferenceConstants.SALARY_PERMISSION.PARTIAL_NO_DETAILS.toString());
            }else{
                preferenceStore.setValue(PreferenceConstants.SALARY_PERMISSIONS, PreferenceConstants.SALARY_PERMISSION.NO.toString());
            }
            return true;
        }
    };
    /**
     * Each group from here down to the notifications group maps to one boolean preference of the
     * banking application. isMemberInternal reads it and setMembershipStatusInternal stores the
     * requested status as given. Every set returns true, and listing uses the base scan of all
     * users.
     */
    private static final SCIMGroup PREFERENCE_GROUP_CONFIRM_RECIPIENT_PERMISSION = new SCIMGroup(){
        public boolean isUsed() {
            return true;
        }
        public UUID getUUID() {
            return UUID.fromString("bb353675-3cf4-4ed0-b49f-baad30db54ec");
        }
        public String getDisplayName(){
            return "Users with permission to confirm payment recipients in four-eyes principle";
        }
        protected boolean isMemberInternal(User userToCheck){
            DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, userToCheck);
            // A fresh store per call, so a preference changed elsewhere is seen on the next check.
            return preferenceStore.getBoolean(PreferenceConstants.CONFIRM_RECIPIENT_PERMISSION);
        }
        protected boolean setMembershipStatusInternal(User user, boolean status){
            DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user);
            // Stores the status itself, so adding and removing are symmetric writes of true and
            // false.
            preferenceStore.setValue(PreferenceConstants.CONFIRM_RECIPIENT_PERMISSION, status);
            return true;
        }
    };
    /**
     * Boolean group for ALLOW_VIEW_ACCOUNT_STATEMENTS. Its UUID must not collide with any other
     * registered group, because the registry is keyed by it.
     */
    private static final SCIMGroup PREFERENCE_GROUP_ALLOW_VIEW_ACCOUNT_STATEMENTS = new SCIMGroup(){
        public boolean isUsed() {
            return true;
        }
        public UUID getUUID() {
            return UUID.fromString("f3db9c03-938b-406b-80e4-d70e1e6cc6e5");
        }
        public String getDisplayName(){
            return "Users with permission to view account statements";
        }
        protected boolean isMemberInternal(User userToCheck){
            DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, userToCheck);
            return preferenceStore.getBoolean(PreferenceConstants.ALLOW_VIEW_ACCOUNT_STATEMENTS);
        }
        protected boolean setMembershipStatusInternal(User user, boolean status){
            DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user);
            // Leaving writes false rather than clearing the entry.
            preferenceStore.setValue(PreferenceConstants.ALLOW_VIEW_ACCOUNT_STATEMENTS, status);
            return true;
        }
    };
    /**
     * Boolean group for ALLOW_FETCH_FILES; independent of ALLOW_SEND_FILES, so a user may hold
     * either, both or neither.
     */
    private static final SCIMGroup PREFERENCE_GROUP_ALLOW_FETCH_FILES = new SCIMGroup(){
        public boolean isUsed() {
            return true;
        }
        public UUID getUUID() {
            return UUID.fromString("4b62e787-91b4-4b88-8df7-1e3da627e17c");
        }
        public String getDisplayName(){
            return "Users with permission to fetch files from banks";
        }
        protected boolean isMemberInternal(User userToCheck){
            DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, userToCheck);
            return preferenceStore.getBoolean(PreferenceConstants.ALLOW_FETCH_FILES);
        }
        protected boolean setMembershipStatusInternal(User user, boolean status){
            DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user);
            preferenceStore.setValue(PreferenceConstants.ALLOW_FETCH_FILES, status);
            return true;
        }
    };
    /**
     * Boolean group for ALLOW_SEND_FILES, written separately from the fetch permission above.
     */
    private static final SCIMGroup PREFERENCE_GROUP_ALLOW_SEND_FILES = new SCIMGroup(){
        public boolean isUsed() {
            return true;
        }
        public UUID getUUID() {
            return UUID.fromString("f281ba75-e9af-4c42-8de7-35a6ab9cf1e4");
        }
        public String getDisplayName(){
            return "Users with permission to send files to banks";
        }
        protected boolean isMemberInternal(User userToCheck){
            DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, userToCheck);
            return preferenceStore.getBoolean(PreferenceConstants.ALLOW_SEND_FILES);
        }
        protected boolean setMembershipStatusInternal(User user, boolean status){
            DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user);
            preferenceStore.setValue(PreferenceConstants.ALLOW_SEND_FILES, status);
            return true;
        }
    };
    /**
     * Boolean group for ALLOW_VEU; the display name is the only place the longer term appears.
     */
    private static final SCIMGroup PREFERENCE_GROUP_ALLOW_VEU = new SCIMGroup(){
        public boolean isUsed() {
            return true;
        }
        public UUID getUUID() {
            return UUID.fromString("c0eb6a0e-807c-4ba1-bf3a-c4760db57983");
        }
        public String getDisplayName(){
            return "Users with permission to sign orders in the Electronic Distributed Signature (EDS)";
        }
        protected boolean isMemberInternal(User userToCheck){
            DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, userToCheck);
            return preferenceStore.getBoolean(PreferenceConstants.ALLOW_VEU);
        }
        protected boolean setMembershipStatusInternal(User user, boolean status){
            DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user);
            preferenceStore.setValue(PreferenceConstants.ALLOW_VEU, status);
            return true;
        }
    };
    /**
     * Boolean group for ALLOW_PAYMENT_RECORDING.
     */
    private static final SCIMGroup PREFERENCE_GROUP_ALLOW_PAYMENT_RECORDING = new SCIMGroup(){
        public boolean isUsed() {
            return true;
        }
        public UUID getUUID() {
            return UUID.fromString("a46efff0-d2e2-4dce-b104-9daf6fc9f8ff");
        }
        public String getDisplayName(){
            return "Users with permission to record payments";
        }
        protected boolean isMemberInternal(User userToCheck){
            DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, userToCheck);
            return preferenceStore.getBoolean(PreferenceConstants.ALLOW_PAYMENT_RECORDING);
        }
        protected boolean setMembershipStatusInternal(User user, boolean status){
            DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user);
            preferenceStore.setValue(PreferenceConstants.ALLOW_PAYMENT_RECORDING, status);
            return true;
        }
    };
    /**
     * Boolean group for ALLOW_AWV_RECORDING, kept apart from payment recording under its own key.
     */
    private static final SCIMGroup PREFERENCE_GROUP_ALLOW_AWV_RECORDING = new SCIMGroup(){
        public boolean isUsed() {
            return true;
        }
        public UUID getUUID() {
            return UUID.fromString("31ea90aa-b9c7-4fcd-8863-3245a839aea6");
        }
        public String getDisplayName(){
            return "Users with permission to record AWV notifications";
        }
        protected boolean isMemberInternal(User userToCheck){
            DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, userToCheck);
            return preferenceStore.getBoolean(PreferenceConstants.ALLOW_AWV_RECORDING);
        }
        protected boolean setMembershipStatusInternal(User user, boolean status){
            DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user);
            preferenceStore.setValue(PreferenceConstants.ALLOW_AWV_RECORDING, status);
            return true;
        }
    };
    /**
     * Boolean group for ALLOW_FOLDER_FILES.
     */
    private static final SCIMGroup PREFERENCE_GROUP_ALLOW_FOLDER_FILES = new SCIMGroup(){
        public boolean isUsed() {
            return true;
        }
        public UUID getUUID() {
            return UUID.fromString("408293bb-b936-47f0-ba17-c8287dcebcf1");
        }
        public String getDisplayName(){
            return "Users with permission to view and send files from watched directories";
        }
        protected boolean isMemberInternal(User userToCheck){
            DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, userToCheck);
            return preferenceStore.getBoolean(PreferenceConstants.ALLOW_FOLDER_FILES);
        }
        protected boolean setMembershipStatusInternal(User user, boolean status){
            DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user);
            preferenceStore.setValue(PreferenceConstants.ALLOW_FOLDER_FILES, status);
            return true;
        }
    };
    /**
     * Boolean group for ALLOW_SETTINGS. The banks-and-accounts group below has its own key, and
     * neither group writes the other's key.
     */
    private static final SCIMGroup PREFERENCE_GROUP_ALLOW_SETTINGS = new SCIMGroup(){
        public boolean isUsed() {
            return true;
        }
        public UUID getUUID() {
            return UUID.fromString("9010dd96-f141-4123-b5d1-1ef13510425b");
        }
        public String getDisplayName(){
            return "Users with permission to access the settings menu";
        }
        protected boolean isMemberInternal(User userToCheck){
            DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, userToCheck);
            return preferenceStore.getBoolean(PreferenceConstants.ALLOW_SETTINGS);
        }
        protected boolean setMembershipStatusInternal(User user, boolean status){
            DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user);
            preferenceStore.setValue(PreferenceConstants.ALLOW_SETTINGS, status);
            return true;
        }
    };
    /**
     * Boolean group for ALLOW_BANKS_AND_ACCOUNTS; set on its own, independent of the settings key.
     */
    private static final SCIMGroup PREFERENCE_GROUP_ALLOW_BANKS_AND_ACCOUNTS = new SCIMGroup(){
        public boolean isUsed() {
            return true;
        }
        public UUID getUUID() {
            return UUID.fromString("8046dae0-f5b4-4fe7-8308-3d9152bf953f");
        }
        public String getDisplayName(){
            return "Users with permission to view banks and accounts in the settings menu";
        }
        protected boolean isMemberInternal(User userToCheck){
            DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, userToCheck);
            return preferenceStore.getBoolean(PreferenceConstants.ALLOW_BANKS_AND_ACCOUNTS);
        }
        protected boolean setMembershipStatusInternal(User user, boolean status){
            DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user);
            preferenceStore.setValue(PreferenceConstants.ALLOW_BANKS_AND_ACCOUNTS, status);
            return true;
        }
    };
    /**
     * Boolean group for ALLOW_SYNCHRONISATION.
     */
    private static final SCIMGroup PREFERENCE_GROUP_ALLOW_SYNCHRONISATION = new SCIMGroup(){
        public boolean isUsed() {
            return true;
        }
        public UUID getUUID() {
            return UUID.fromString("3828bdd1-2733-4c35-a274-7f1b5b1b9b32");
        }
        public String getDisplayName(){
            return "Users with permission to synchronize with Android™ or iPhone® app";
        }
        protected boolean isMemberInternal(User userToCheck){
            DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, userToCheck);
            return preferenceStore.getBoolean(PreferenceConstants.ALLOW_SYNCHRONISATION);
        }
        protected boolean setMembershipStatusInternal(User user, boolean status){
            DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user);
            preferenceStore.setValue(PreferenceConstants.ALLOW_SYNCHRONISATION, status);
            return true;
        }
    };
    /**
     * Boolean group for ALLOW_USER_CREATION; membership alone grants the preference, with no admin
     * check in this code.
     */
    private static final SCIMGroup PREFERENCE_GROUP_ALLOW_USER_CREATION = new SCIMGroup(){
        public boolean isUsed() {
            return true;
        }
        public UUID getUUID() {
            return UUID.fromString("cb290a06-97ea-453b-82d4-4c763e464664");
        }
        public String getDisplayName(){
            return "Users with permission to create other users";
        }
        protected boolean isMemberInternal(User userToCheck){
            DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, userToCheck);
            return preferenceStore.getBoolean(PreferenceConstants.ALLOW_USER_CREATION);
        }
        protected boolean setMembershipStatusInternal(User user, boolean status){
            DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user);
            preferenceStore.setValue(PreferenceConstants.ALLOW_USER_CREATION, status);
            return true;
        }
    };
    /**
     * Boolean group for ALLOW_TENANT_CREATION; like the others, it touches no tenant lists.
     */
    private static final SCIMGroup PREFERENCE_GROUP_ALLOW_TENANT_CREATION = new SCIMGroup(){
        public boolean isUsed() {
            return true;
        }
        public UUID getUUID() {
            return UUID.fromString("e97d803d-e0e5-4002-b427-1ef73053b02a");
        }
        public String getDisplayName(){
            return "Users with permission to create tenants";
        }
        protected boolean isMemberInternal(User userToCheck){
            DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, userToCheck);
            return preferenceStore.getBoolean(PreferenceConstants.ALLOW_TENANT_CREATION);
        }
        protected boolean setMembershipStatusInternal(User user, boolean status){
            DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user);
            preferenceStore.setValue(PreferenceConstants.ALLOW_TENANT_CREATION, status);
            return true;
        }
    };
    /**
     * Boolean group keyed by ALLOW_DELETE_STATMENTS, using the constant's name exactly as
     * PreferenceConstants declares it.
     */
    private static final SCIMGroup PREFERENCE_GROUP_ALLOW_DELETE_STATEMENTS = new SCIMGroup(){
        public boolean isUsed() {
            return true;
        }
        public UUID getUUID() {
            return UUID.fromString("a27b9076-770a-415c-8f95-62875960e457");
        }
        public String getDisplayName(){
            return "Users with permission to delete account statements and PDF statements";
        }
        protected boolean isMemberInternal(User userToCheck){
            DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, userToCheck);
            return preferenceStore.getBoolean(PreferenceConstants.ALLOW_DELETE_STATMENTS);
        }
        protected boolean setMembershipStatusInternal(User user, boolean status){
            DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user);
            preferenceStore.setValue(PreferenceConstants.ALLOW_DELETE_STATMENTS, status);
            return true;
        }
    };
    /**
     * Boolean group for ALLOW_EDIT_BANK_SETTINGS.
     */
    private static final SCIMGroup PREFERENCE_GROUP_ALLOW_EDIT_BANK_SETTINGS = new SCIMGroup(){
        public boolean isUsed() {
            return true;
        }
        public UUID getUUID() {
            return UUID.fromString("aaa711b2-f2d8-4d2a-b015-57b2a0616acd");
        }
        public String getDisplayName(){
            return "Users with permission to edit bank settings";
        }
        protected boolean isMemberInternal(User userToCheck){
            DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, userToCheck);
            return preferenceStore.getBoolean(PreferenceConstants.ALLOW_EDIT_BANK_SETTINGS);
        }
        protected boolean setMembershipStatusInternal(User user, boolean status){
            DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user);
            preferenceStore.setValue(PreferenceConstants.ALLOW_EDIT_BANK_SETTINGS, status);
            return true;
        }
    };
    /**
     * Last registered boolean group, for ALLOW_NOTIFICATIONS; a new preference group needs both a
     * constant like this and a put in the static block.
     */
    private static final SCIMGroup PREFERENCE_GROUP_ALLOW_NOTIFICATIONS = new SCIMGroup(){
        public boolean isUsed() {
            return true;
        }
        public UUID getUUID() {
            return UUID.fromString("09dd6d0d-55a9-4f97-8636-8691754b4232");
        }
        public String getDisplayName(){
            return "Users with permission to access the notifications overview";
        }
        protected boolean isMemberInternal(User userToCheck){
            DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, userToCheck);
            return preferenceStore.getBoolean(PreferenceConstants.ALLOW_NOTIFICATIONS);
        }
        protected boolean setMembershipStatusInternal(User user, boolean status){
            DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user);
            preferenceStore.setValue(PreferenceConstants.ALLOW_NOTIFICATIONS, status);
            return true;
        }
    };

    /**
     * Returns null for a null tenant; otherwise returns a new group object on every call that
     * captures forTenant. Membership is the tenant's presence in the user's tenant list, and
     * changes also add or remove the user's bank users on that tenant's banks.
     */
    public static SCIMGroup buildTenantMembersGroup(Tenant forTenant){
        if (forTenant != null){
            return new SCIMGroup(){
                public boolean isUsed() {
                    return true;
                }
                public UUID getUUID(){
                    return forTenant.getOrCreateUUID();
                }
                public String getDisplayName(){
                    // Example: a tenant named Berlin with id 7 yields "Members of the tenant
                    // 'Berlin' (id=7)", so the name is read from the tenant at call time.
                    return "Members of the tenant '"+forTenant.getName()+"' (id="+forTenant.getId()+")";
                }
                protected boolean isMemberInternal(User userToCheck){
                    return userToCheck.getTenants().contains(forTenant);
                }
                // Returns whether the tenant list actually changed. Leaving deletes the user's
                // BankUser on each bank of this tenant before the save. Joining saves first, then
                // gives the user a BankUser, with permissions, on every such bank that lacks one.
                protected boolean setMembershipStatusInternal(User user, boolean status){
                    List<Tenant> tenants = user.getTenants();
                    boolean tenantsChanged;
                    if (status){
                        // Taken before the add, so it reflects whether the tenant was already
                        // present.
                        tenantsChanged = !tenants.contains(forTenant);
                        tenants.add(forTenant);
                    }else{
                        tenantsChanged = tenants.contains(forTenant);
                        tenants.remove(forTenant);
                        // Bank users are removed only when the tenant was really in the list, so a
                        // redundant removal leaves bank data untouched.
                        if (tenantsChanged){
                            for(BankSettings bank : BankSettings.findBanksForTenants(Collections.singletonList(forTenant))) {
                                BankUser existingBankUser = BankUser.findBankUser(bank, user);
                                if (existingBankUser != null){
                                    existingBankUser.delete();
                                }
                            }
                        }
                    }
                    // The modified list is written back and saved in both branches.
                    user.setTenants(tenants);
                    user.save();
                    // Provisioning runs only for a real addition and after the save. A bank where
                    // the user already has a BankUser is skipped, and that BankUser gets no new
                    // permissions.
                    if (status && tenantsChanged){
                        for(BankSettings bank : BankSettings.findBanksForTenants(Collections.singletonList(forTenant))) {
                            BankUser existingBankUser = BankUser.findBankUser(bank, user);
                            if (existingBankUser == null){
                                BankUser bankUser = BankUser.createBankUser(bank, user);
                                // Grants every send order type of the bank. Example: a bank with
                                // three send order types yields three UserPermission rows for the
                                // new bank user.
                                for(OrderType o : OrderType.findSendOrderTypesForBank(bank)){
                                    UserPermission userPermission = new UserPermission();
                                    userPermission.setBankUser(bankUser);
                                    userPermission.setOrderType(o);
                                    userPermission.save();
                                }
                            }
                        }
                    }
                    return tenantsChanged;
                }
                protected List<User> getMembersInternal(){
                    // Passes true as the second argument of User.getAllForTenants, then drops
                    // super admins from the result.
                    return User.getAllForTenants(Collections.singletonList(forTenant), true).stream().filter(Predicate.not(GeneralUtils::isSuperAdmin)).collect(Collectors.toList());
                }
            };
        }
        return null;
    }

    /**
     * Same on-demand pattern and null rule as the members group. Here membership is the user's
     * managed-tenant list, and changes touch no bank data.
     */
    public static SCIMGroup buildTenantAdminsGroup(Tenant forTenant){
        if (forTenant != null){
            return new SCIMGroup(){
                public boolean isUsed() {
                    return true;
                }
                public UUID getUUID(){
                    // A second UUID kept on the tenant; getGroup tries it only after the registry
                    // and the members-UUID lookup have both found nothing.
                    return forTenant.getOrCreateAdminsUUID();
                }
                public String getDisplayName(){
                    return "Users with permission to manage the tenant '"+forTenant.getName()+"' (id="+forTenant.getId()+")";
                }
                protected boolean isMemberInternal(User userToCheck){
                    return userToCheck.getManagedTenants().contains(forTenant);
                }
                // Mirrors the members group without provisioning: it returns whether the managed
                // list changed, after saving the user.
                protected boolean setMembershipStatusInternal(User user, boolean status){
                    List<Tenant> managedTenants = user.getManagedTenants();
                    boolean tenantsChanged;
                    if (status){
                        tenantsChanged = !managedTenants.contains(forTenant);
                        managedTenants.add(forTenant);
                    }else{
                        tenantsChanged = managedTenants.contains(forTenant);
                        managedTenants.remove(forTenant);
                    }
                    user.setManagedTenants(managedTenants);
                    user.save();
                    return tenantsChanged;
                }
                protected List<User> getMembersInternal(){
                    // Returns the tenant's managing users as given, without the super-admin filter
                    // the other listings apply.
                    return forTenant.getManagingUsers();
                }
            };
        }
        return null;
    }

    static {
        // Registers all twenty fixed groups; static initializers run in textual order, so every
        // constant above already exists here. Each UUID must be unique, because a second put with
        // the same key replaces the first group.
        STATIC_GROUPS_BY_UUID.put(ADMIN_GROUP.getUUID(), ADMIN_GROUP);
        STATIC_GROUPS_BY_UUID.put(PREFERENCE_GROUP_SALARY_PERMISSIONS_FULL.getUUID(), PREFERENCE_GROUP_SALARY_PERMISSIONS_FULL);
        STATIC_GROUPS_BY_UUID.put(PREFERENCE_GROUP_SALARY_PERMISSIONS_PARTIAL.getUUID(), PREFERENCE_GROUP_SALARY_PERMISSIONS_PARTIAL);
        STATIC_GROUPS_BY_UUID.put(PREFERENCE_GROUP_SALARY_PERMISSIONS_PARTIAL_NO_DETAILS.getUUID(), PREFERENCE_GROUP_SALARY_PERMISSIONS_PARTIAL_NO_DETAILS);
        STATIC_GROUPS_BY_UUID.put(PREFERENCE_GROUP_CONFIRM_RECIPIENT_PERMISSION.getUUID(), PREFERENCE_GROUP_CONFIRM_RECIPIENT_PERMISSION);
        STATIC_GROUPS_BY_UUID.put(PREFERENCE_GROUP_ALLOW_VIEW_ACCOUNT_STATEMENTS.getUUID(), PREFERENCE_GROUP_ALLOW_VIEW_ACCOUNT_STATEMENTS);
        STATIC_GROUPS_BY_UUID.put(PREFERENCE_GROUP_ALLOW_FETCH_FILES.getUUID(), PREFERENCE_GROUP_ALLOW_FETCH_FILES);
        STATIC_GROUPS_BY_UUID.put(PREFERENCE_GROUP_ALLOW_SEND_FILES.getUUID(), PREFERENCE_GROUP_ALLOW_SEND_FILES);
        STATIC_GROUPS_BY_UUID.put(PREFERENCE_GROUP_ALLOW_VEU.getUUID(), PREFERENCE_GROUP_ALLOW_VEU);
        STATIC_GROUPS_BY_UUID.put(PREFERENCE_GROUP_ALLOW_PAYMENT_RECORDING.getUUID(), PREFERENCE_GROUP_ALLOW_PAYMENT_RECORDING);
        STATIC_GROUPS_BY_UUID.put(PREFERENCE_GROUP_ALLOW_AWV_RECORDING.getUUID(), PREFERENCE_GROUP_ALLOW_AWV_RECORDING);
        STATIC_GROUPS_BY_UUID.put(PREFERENCE_GROUP_ALLOW_FOLDER_FILES.getUUID(), PREFERENCE_GROUP_ALLOW_FOLDER_FILES);
        STATIC_GROUPS_BY_UUID.put(PREFERENCE_GROUP_ALLOW_SETTINGS.getUUID(), PREFERENCE_GROUP_ALLOW_SETTINGS);
        STATIC_GROUPS_BY_UUID.put(PREFERENCE_GROUP_ALLOW_BANKS_AND_ACCOUNTS.getUUID(), PREFERENCE_GROUP_ALLOW_BANKS_AND_ACCOUNTS);
        STATIC_GROUPS_BY_UUID.put(PREFERENCE_GROUP_ALLOW_SYNCHRONISATION.getUUID(), PREFERENCE_GROUP_ALLOW_SYNCHRONISATION);
        STATIC_GROUPS_BY_UUID.put(PREFERENCE_GROUP_ALLOW_USER_CREATION.getUUID(), PREFERENCE_GROUP_ALLOW_USER_CREATION);
        STATIC_GROUPS_BY_UUID.put(PREFERENCE_GROUP_ALLOW_TENANT_CREATION.getUUID(), PREFERENCE_GROUP_ALLOW_TENANT_CREATION);
        STATIC_GROUPS_BY_UUID.put(PREFERENCE_GROUP_ALLOW_DELETE_STATEMENTS.getUUID(), PREFERENCE_GROUP_ALLOW_DELETE_STATEMENTS);
        STATIC_GROUPS_BY_UUID.put(PREFERENCE_GROUP_ALLOW_EDIT_BANK_SETTINGS.getUUID(), PREFERENCE_GROUP_ALLOW_EDIT_BANK_SETTINGS);
        STATIC_GROUPS_BY_UUID.put(PREFERENCE_GROUP_ALLOW_NOTIFICATIONS.getUUID(), PREFERENCE_GROUP_ALLOW_NOTIFICATIONS);
    }

    /**
     * Resolves a SCIM id in three steps: the fixed registry, then a tenant whose members UUID
     * matches, then a tenant whose admins UUID matches. It returns null when nothing matches. A
     * registered group whose isUsed is false also yields null, without trying the tenant lookups.
     */
    public static SCIMGroup getGroup(UUID forUUID){
        if (STATIC_GROUPS_BY_UUID.containsKey(forUUID)){
            if (STATIC_GROUPS_BY_UUID.get(forUUID).isUsed()){
                return STATIC_GROUPS_BY_UUID.get(forUUID);
            }else{
                return null;
            }
        }
        Tenant tenantWithMembershipForUser = Tenant.findByUUID(forUUID);
        if (tenantWithMembershipForUser != null){
            return SCIMGroup.buildTenantMembersGroup(tenantWithMembershipForUser);
        }
        Tenant tenantWithAdminPrivilegesForUser = Tenant.findByAdminsUUID(forUUID);
        if (tenantWithAdminPrivilegesForUser != null){
            return SCIMGroup.buildTenantAdminsGroup(tenantWithAdminPrivilegesForUser);
        }
        return null;
    }

    /**
     * Lists every used group: first the fixed ones in HashMap iteration order, which is
     * unspecified, then a members group and an admins group for each tenant. Tenant groups are new
     * objects on each call.
     */
    public static List<SCIMGroup> getAllGroups(){
        List<SCIMGroup> groups = new ArrayList<>();
        for(SCIMGroup group : STATIC_GROUPS_BY_UUID.values()){
            if (group.isUsed()){
                groups.add(group);
            }
        }
        for(Tenant tenant : Tenant.getAllTenants()){
            SCIMGroup membersGroup = SCIMGroup.buildTenantMembersGroup(tenant);
            if (membersGroup.isUsed()) {
                groups.add(membersGroup);
            }
            SCIMGroup adminsGroup = SCIMGroup.buildTenantAdminsGroup(tenant);
            if (adminsGroup.isUsed()) {
                groups.add(adminsGroup);
            }
        }
        return groups;
    }

    /**
     * Walks the same groups as getAllGroups but keeps only those the user belongs to. Each fixed
     * preference group opens its own preference store, so the cost grows with the number of groups
     * and tenants.
     */
    public static List<SCIMGroup> getGroups(User forUser){
        List<SCIMGroup> groupsForUser = new ArrayList<>();
        for(SCIMGroup group : STATIC_GROUPS_BY_UUID.values()){
            if (group.isUsed() && group.isMember(forUser)){
                groupsForUser.add(group);
            }
        }
        for(Tenant tenant : Tenant.getAllTenants()){
            SCIMGroup membersGroup = SCIMGroup.buildTenantMembersGroup(tenant);
            if (membersGroup.isUsed() && membersGroup.isMember(forUser)){
                groupsForUser.add(membersGroup);
            }
            SCIMGroup adminsGroup = SCIMGroup.buildTenantAdminsGroup(tenant);
            if (adminsGroup.isUsed() && adminsGroup.isMember(forUser)){
                groupsForUser.add(adminsGroup);
            }
        }
        return groupsForUser;
    }

    /**
     * isMember, setMembershipStatus and getMembers all consult this; when it returns false the
     * group reports no members and accepts no changes.
     */
    public abstract boolean isUsed();

    /**
     * Serves as the SCIM id, the registry key and the last part of the meta location.
     */
    public abstract UUID getUUID();

    public abstract String getDisplayName();

    /**
     * Raw membership test without the isUsed gate.
     */
    protected abstract boolean isMemberInternal(User userToCheck);

    /**
     * Applies the change and returns whether it did something. setMembershipStatus calls it only
     * when status differs from isMemberInternal.
     */
    protected abstract boolean setMembershipStatusInternal(User user, boolean status);

    /**
     * Default listing: loads every user, tests each with isMemberInternal and drops super admins.
     * The admin and tenant groups override it with narrower queries.
     */
    protected List<User> getMembersInternal(){
        return User.getAll().stream().filter(this::isMemberInternal).filter(Predicate.not(GeneralUtils::isSuperAdmin)).collect(Collectors.toList());
    }

    public boolean isMember(User userToCheck){
        if (!this.isUsed()){
            return false;
        }
        return this.isMemberInternal(userToCheck);
    }

    /**
     * Returns false for an unused group or when the user already has the requested status;
     * otherwise returns the hook's result. Example: adding an existing admin to the admin group
     * saves nothing and returns false.
     */
    public boolean setMembershipStatus(User user, boolean status){
        if (!this.isUsed()){
            return false;
        }
        if (isMemberInternal(user) == status){
            return false;
        }
        return setMembershipStatusInternal(user, status);
    }

    /**
     * An unused group yields a new empty list rather than null, so callers such as
     * getJsonRepresentation can iterate directly.
     */
    public List<User> getMembers(){
        if (!this.isUsed()){
            return new ArrayList<>();
        }
        return getMembersInternal();
    }

    /**
     * Builds a SCIM 2.0 Group resource with id, displayName, an optional members array, the
     * schemas list and a meta object. Each member entry has type User, the member's UUID as value,
     * and a $ref to that user's read route.
     */
    public ObjectNode getJsonRepresentation(ObjectMapper mapper, boolean includeMembers){
        ObjectNode rootNode = mapper.createObjectNode();
        // Converted once, so the id field and the meta location use the same string.
        String uuid = getUUID().toString();
        rootNode.put("id", uuid);
        rootNode.put("displayName", getDisplayName());
        // Members are fetched only on request, since getMembers may scan every user.
        if (includeMembers){
            ArrayNode groupsNode = mapper.createArrayNode();
            // The array is attached before it is filled; Jackson's set keeps the node itself, so
            // the later adds appear in the output.
            rootNode.set("members", groupsNode);
            for(User member : this.getMembers()){
                // The member's UUID comes from getOrCreateUUID and serves as both the value and
                // the id in the $ref route.
                String memberUUID = member.getOrCreateUUID().toString();
                ObjectNode memberNode = mapper.createObjectNode();
                memberNode.put("type", "User");
                memberNode.put("value", memberUUID);
                // $ref is the endpoint's read route for resource type Users and this member.
                memberNode.put("$ref", routes.SCIMApiEndpoint.read("Users", memberUUID).toString());
                groupsNode.add(memberNode);
            }
        }

        // The schemas list is emitted for every group, whether or not members are included.
        ArrayNode schemas = mapper.createArrayNode();
        schemas.add("urn:ietf:params:scim:schemas:core:2.0:Group");
        rootNode.set("schemas", schemas);

        ObjectNode metaNode = mapper.createObjectNode();
        metaNode.put("resourceType", "Group");
        // location is the endpoint's read route for resource type Groups with this group's id.
        metaNode.put("location", routes.SCIMApiEndpoint.read("Groups", uuid).toString());
        rootNode.set("meta", metaNode);
        return rootNode;
    }

}
