/*
 * The recipients (views.html.payments.recipients): the recipients checked in recipientsTable
 * enable delete, save and duplicate and go as "text" into their forms; duplicating asks for the
 * tenant when the user has several (recipients_duplicate_modal). The filter dialog's reset button
 * switches the filter off.
 */
(function ($) {
    'use strict';
    var params = BLUtils.params(document.currentScript);

    function ids() {
        return BLUtils.selectedIds('recipientsTable').join(',');
    }

    function counted(texts, count) {
        return texts ? (count === 0 ? texts.none : count === 1 ? texts.single : String(texts.multiple).replace('999', count)) : '';
    }

    $(function () {
        BLUtils.onSelection('recipientsTable', function (selected) {
            var any = selected.length > 0;
            BLUtils.enable('#recipient_ask_to_delete_button, #recipient_export_button, #recipient_export_menu, #recipient_duplicate_link', any);
            $('#recipient_delete_text').text(counted(params.deleteMessage, selected.length));
            if (params.deleteTitle) {
                $('#recipient_delete_title').text(counted(params.deleteTitle, selected.length));
            }
        });
        $('#recipients_delete_form, #recipients_duplicate_form').on('submit', function () {
            var field = $(this).find('[name=text]');
            if (!field.length) {
                field = $('<input type="hidden" name="text">').appendTo(this);
            }
            field.val(ids());
        });
        $('#recipient_export_button, button#recipient_export_menu').on('click', function (event) {
            event.preventDefault();
            if (ids()) {
                BLUtils.submitWith('recipients_export_form', {text: ids()});
            }
        });
        $('#recipient_duplicate_link').on('click', function (event) {
            event.preventDefault();
            if (!ids()) {
                return;
            }
            if (params.numberOfTenants > 1) {
                BLUtils.showModal('recipients_duplicate_modal');
            } else {
                $('#recipients_duplicate_form').trigger('submit');
            }
        });
        $('#recipient_filter_reset_button').on('click', function () {
            var form = $(this).closest('form');
            form.find('[name=text]').val('');
            form.attr('action', String(form.attr('action')).replace(/active=true/, 'active=false')).trigger('submit');
        });
    });
}(jQuery));
