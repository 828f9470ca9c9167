/*
 * A user's page (views.html.settings.edituser): the links and forms of the action bar return to
 * the open tab (data-params URLs with TAB); the banks at which the user has keys are handed to
 * userform.js, which warns when one of them is unchecked.
 */
(function ($) {
    'use strict';
    var params = BLUtils.params(document.currentScript);
    $(function () {
        function tab(name) {
            function url(key) {
                return String(params[key] || '').replace('TAB', name);
            }
            $('#edit_button').attr('href', url('getEditModeUrl'));
            $('#license-update-button a').attr('href', url('getUpdateLicenseUrl'));
            $('#unlock_user a').attr('href', url('getUnlockLoginUrl'));
            $('#no_edit_button').attr('href', url('getEditUrl'));
            $('#users_reset_password_form').attr('action', url('getResetUserPasswordUrl'));
            $('#users_lock_login_form').attr('action', url('getLockLoginUrl'));
        }
        if (params.getEditUrl) {
            $('button[data-bs-toggle="tab"]').on('shown.bs.tab', function () {
                tab(this.id.replace(/-tab$/, ''));
            });
        }
        if (window.BLUserForm) {
            BLUserForm.setBanksWithKeys((params.activeBankUsersWithKeys || []).map(function (entry) {
                return entry.bankId;
            }));
        }
    });
}(jQuery));
