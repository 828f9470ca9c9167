/*
 * The tenants (views.html.settings.tenants): one tenant checked in tenantsTable enables "edit"
 * (its data-link-temp with 777 for the tenant becomes the data-link that tenantsaddmodal.js uses;
 * the dialog starts with the tenant's name) and "delete" (data-link, 999 for the tenant); the
 * checked tenants go as "text" into the customer and user exports (none: all). With
 * openNewTenantModalDirectly the new-tenant dialog opens; the filter's reset button switches the
 * filter off.
 */
(function ($) {
    'use strict';
    var params = BLUtils.params(document.currentScript);

    function ids() {
        return BLUtils.selectedIds('tenantsTable').join(',');
    }

    $(function () {
        BLUtils.onSelection('tenantsTable', function (selected) {
            var one = selected.length === 1;
            var edit = $('#actions_menu_edit_tenant');
            BLUtils.enable(edit, one);
            BLUtils.enable('#delete_button', one);
            if (one) {
                edit.attr('data-link', String(edit.attr('data-link-temp')).replace('777', selected[0]));
                var del = $('#delete_button');
                del.attr('href', String(del.attr('data-link')).replace(/999|[0-9]+$/, selected[0]).replace(/id=[0-9]+/, 'id=' + selected[0]));
                $('#edit_tenant_modal_name').val($('#tenantsTable_row_' + selected[0] + ' td:not(.bl-checkbox-cell)').first().text().trim());
            }
        });
        $('#export_customer').on('click', function () {
            BLUtils.submitWith('export_customer_form', {text: ids()});
        });
        $('#export_user').on('click', function () {
            BLUtils.submitWith('export_user_form', {text: ids()});
        });
        $('#tenants_filter_reset_button').on('click', function () {
            window.location.href = $(this).closest('form').attr('action');
        });
        if (params.openNewTenantModalDirectly) {
            BLUtils.showModal('new_tenant_prepare_question_modal');
        }
    });
}(jQuery));
