/*
 * The dialogs that create and rename a tenant (views.html.settings.tenantsaddmodal): "new" asks
 * Tenants.newTenantModal (data-newlink, NAME, 999 for the user limit, CUSTOMERID), "edit" asks
 * Tenants.editTenantModal (data-link of actions_menu_edit_tenant, NAME, 999); an answer with
 * nameError shows it in the dialog, otherwise the page given by redirect opens.
 */
(function ($) {
    'use strict';
    var newLink = document.currentScript.dataset.newlink;

    function send(template, prefix, warning) {
        var limit = $('#' + prefix + '_modal_maxusercount').val();
        var url = String(template).replace('NAME', encodeURIComponent($('#' + prefix + '_modal_name').val() || ''))
            .replace('999', /^[0-9]+$/.test(limit || '') ? limit : '-1')
            .replace('CUSTOMERID', encodeURIComponent($('#' + prefix + '_modal_customerid').val() || ''));
        $.getJSON(url).done(function (answer) {
            if (answer.nameError) {
                $('#' + warning).text(answer.nameError);
                $('#' + prefix + '_modal_apply').prop('disabled', false);
            } else if (answer.redirect) {
                window.location.href = answer.redirect;
            }
        }).fail(function () {
            window.location.reload();
        });
    }

    $(function () {
        $('#new_tenant_modal_apply').on('click', function (event) {
            event.preventDefault();
            send(newLink, 'new_tenant', 'invalid_name_warning');
        });
        $('#edit_tenant_modal_apply').on('click', function (event) {
            event.preventDefault();
            send($('#actions_menu_edit_tenant').attr('data-link'), 'edit_tenant', 'edit_invalid_name_warning');
        });
    });
}(jQuery));
