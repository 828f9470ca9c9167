/*
 * The bookings of an account, statement or folder (views.html.cm.bookingview). The bookings
 * checked in bookingsTable (data-selectedids are checked at the start) are printed
 * (print_selection_form), exported (export-form, exportIds), marked as read (bookingIds) or turned
 * into AWV notifications or SEPA payments (create_awv_form, create_sepa_form, "text"); without a
 * selection print and export cover all bookings (print_confirm_modal, export_modal). The filter
 * dialog opens again after errors (data-showfiltermodal); its reset button switches the filter
 * off. The print and export-run dialogs need dates only for a period ("timerange").
 */
(function ($) {
    'use strict';
    var data = document.currentScript.dataset;

    function ids() {
        return BLUtils.selectedIds('bookingsTable');
    }

    function modal(id) {
        return $('div.modal[id="' + id + '"]')[0];
    }

    function setField(form, name, value) {
        form = $(form);
        var field = form.find('[name=' + name + ']');
        if (!field.length) {
            field = $('<input type="hidden">').attr('name', name).appendTo(form);
        }
        field.val(value);
    }

    $(function () {
        String(data.selectedids || '').split(',').forEach(function (id) {
            if (id) {
                $('#bookingsTable .bl-row-checkbox[value="' + id + '"]').prop('checked', true);
            }
        });

        BLUtils.onSelection('bookingsTable', function (selected) {
            var count = selected.length;
            ['#create_awv_button', '#create_sepa_button'].forEach(function (selector) {
                var button = $(selector);
                BLUtils.enable(button, count > 0);
                var label = button.contents().filter(function () {
                    return this.nodeType === 3 && this.textContent.trim();
                }).first();
                if (label.length && button.data('titlesingular')) {
                    label[0].textContent = ' ' + (count > 1 ? String(button.data('titleplural')).replace('999', count) : button.data('titlesingular')) + ' ';
                }
            });
            var message = $('#export_prepare_message');
            message.text(count === 0 ? message.data('messageall') : count === 1 ? message.data('messageoneselected') : String(message.data('messagemultipleselected')).replace('999', count));
        });

        $('button#print_button').on('click', function () {
            if (ids().length) {
                BLUtils.submitWith('print_selection_form', {text: ids().join(',')});
            } else {
                BLUtils.showModal(modal('print_confirm_modal'));
            }
        });
        $('button#export_modal').on('click', function () {
            BLUtils.showModal(modal('export_modal'));
        });
        $('button#filter-modal').on('click', function () {
            BLUtils.showModal(modal('filter-modal'));
        });
        $('#export-form').on('submit', function () {
            setField(this, 'exportIds', ids().join(','));
        });
        $('button#actions_menu_markasread').on('click', function () {
            var form = $('#markasread_form');
            if (ids().length) {
                setField(form, 'bookingIds', ids().join(','));
            }
            form.trigger('submit');
        });
        $('button#create_awv_button').on('click', function () {
            if (ids().length) {
                BLUtils.submitWith('create_awv_form', {text: ids().join(',')});
            }
        });
        $('button#create_sepa_button').on('click', function () {
            if (ids().length) {
                BLUtils.submitWith('create_sepa_form', {text: ids().join(',')});
            }
        });
        $('#reset-button').on('click', function () {
            var form = $(this).closest('form');
            form.find('input[type=text], input[type=number], input:not([type])').val('');
            form.find('select').each(function () {
                this.selectedIndex = 0;
            });
            form.attr('action', String(form.attr('action')).replace('filterActive=true', 'filterActive=false')).trigger('submit');
        });

        [['print-form', 'printradio', 'daterange-printDaterange'], ['runexports-form', 'runexportsradio', 'daterange-runexportsDaterange']].forEach(function (entry) {
            var form = $('#' + entry[0]);
            function update() {
                var range = form.find('input[type=radio][name=' + entry[1] + ']:checked').val() === 'timerange';
                $('#' + entry[2]).find('input').prop('disabled', !range);
            }
            form.on('change', 'input[type=radio]', update);
            update();
        });

        if (data.showfiltermodal === 'true') {
            BLUtils.showModal(modal('filter-modal'));
        }
    });
}(jQuery));
