/*
 * The AWV notifications (views.html.awv.awvnotifications). The notifications checked in
 * awvNotificationsTable go as "text" into the delete and cancellation forms; cancelling needs
 * cancellable notifications (data-cancellable-ids), changing the type exactly one (link template
 * with 999 for the notification and AWVTYPE for the new type, offered without its own type, from
 * data-entry-types "id:TYPE"). A month's report button fills the report dialog (action with MONTH,
 * monthString, month text); the dialog opens again after errors (data-showmodal). Refresh runs
 * data-updatelink.
 */
(function ($) {
    'use strict';
    var data = document.currentScript.dataset;
    var cancellable = String(data.cancellableIds || '').split(',');
    var types = {};
    String(data.entryTypes || '').split(',').forEach(function (pair) {
        var parts = pair.split(':');
        types[parts[0]] = parts[1];
    });

    function ids() {
        return BLUtils.selectedIds('awvNotificationsTable');
    }

    function setText(form) {
        var field = $(form).find('[name=text]');
        if (!field.length) {
            field = $('<input type="hidden" name="text">').appendTo(form);
        }
        field.val(ids().join(','));
    }

    function counted(element, count) {
        element = $(element);
        var key = count === 0 ? 'templatenone' : count === 1 ? 'templatesingular' : 'templateplural';
        return String(element.data(key) || '').replace('999', count);
    }

    $(function () {
        var convertLink = $('#awvnotifications_convert_button');
        var select = $('#awvnotifications_convert_select');

        function updateConvert() {
            var selected = ids();
            if (selected.length === 1) {
                convertLink.attr('href', String(convertLink.data('linktemplate')).replace('999', selected[0]).replace('AWVTYPE', select.val()));
            }
        }

        BLUtils.onSelection('awvNotificationsTable', function (selected) {
            var count = selected.length;
            $('#awvnotifications_delete_question').text(counted('#awvnotifications_delete_question', count));
            BLUtils.enable('#awvnotifications_delete_button', count > 0);
            var cancel = $('#awvnotifications_cancellation_link');
            BLUtils.enable(cancel, count > 0 && selected.every(function (id) {
                return cancellable.indexOf(id) >= 0;
            }));
            BLUtils.enable('#awvnotifications_convert_link', count === 1);
            if (count === 1) {
                var own = types[selected[0]];
                select.find('option').each(function () {
                    $(this).prop('disabled', this.value === own).prop('hidden', this.value === own);
                });
                if (select.val() === own) {
                    select.val(select.find('option:not(:disabled)').first().val());
                }
            }
            updateConvert();
        });
        select.on('change', updateConvert);

        $('#awvnotifications_delete_form').on('submit', function () {
            setText(this);
        });
        $('#awvnotifications_cancellation_link').on('click', function (event) {
            event.preventDefault();
            if (!$(this).hasClass('disabled')) {
                setText('#awvnotifications_cancel_form');
                $('#awvnotifications_cancel_form').trigger('submit');
            }
        });

        var reportForm = $('#awvnotifications_create_report_form');
        $('#awvnotifications_create_report_modal').on('show.bs.modal', function (event) {
            var button = $(event.relatedTarget);
            if (button.data('month')) {
                reportForm.attr('action', String(reportForm.attr('data_template')).replace('MONTH', button.data('month')));
                reportForm.find('[name=monthString]').val(button.data('month'));
                $('#awvnotifications_create_report_modal_month').text(button.data('month-text'));
            }
        });
        $('#awvnotifications_create_report_apply').on('click', function (event) {
            event.preventDefault();
            reportForm.trigger('submit');
        });
        if (data.showmodal === 'true') {
            BLUtils.showModal('awvnotifications_create_report_modal');
        }

        $('#navbar-refresh-button').on('click', function () {
            $(this).prop('disabled', true).find('.bl-button-icon').addClass('fa-spin');
            $('.bl-action-menu').first().after($('<div class="alert alert-info"></div>').text(data.fetchingmessage || ''));
            window.location.href = data.updatelink;
        });
    });
}(jQuery));
