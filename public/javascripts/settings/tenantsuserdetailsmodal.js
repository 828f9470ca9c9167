/*
 * The user list of a tenant (views.html.settings.tenantsuserdetailsmodal): "new user" opens the
 * dialog that adds an existing user, "remove users" the dialog that removes the users checked in
 * the table data-table.
 */
(function ($) {
    'use strict';
    var table = document.currentScript.dataset.table;
    $(function () {
        $('#tenant_users_add_button').on('click', function (event) {
            event.preventDefault();
            bootstrap.Modal.getOrCreateInstance(document.getElementById('tenant_users_add_modal')).show();
        });
        $('#tenant_users_remove_button').on('click', function (event) {
            event.preventDefault();
            var ids = BLUtils.selectedIds(table);
            if (ids.length === 0) {
                return;
            }
            $('#tenant_users_remove_form .bl-selection-ids').val(ids.join(','));
            bootstrap.Modal.getOrCreateInstance(document.getElementById('tenant_users_remove_modal')).show();
        });
    });
}(jQuery));
