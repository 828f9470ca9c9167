/*
 * The automatic exports (views.html.cm.automaticExports): the exports checked in autexportsTable
 * go as "text" into the activate, deactivate and delete forms; the files of one checked export
 * open through filesbyid_form; selection_info counts them (selectedExports, 999).
 */
(function ($) {
    'use strict';
    var params = BLUtils.params(document.currentScript);

    function ids() {
        return BLUtils.selectedIds('autexportsTable');
    }

    function send(form, single) {
        var selected = ids();
        if (!selected.length || (single && selected.length !== 1)) {
            window.alert(BLUtils.text(selected.length ? 'single' : 'select'));
            return;
        }
        BLUtils.submitWith(form, {text: selected.join(',')});
    }

    $(function () {
        BLUtils.onSelection('autexportsTable', function (selected) {
            $('#selection_info').toggleClass('d-none', !selected.length).text(String(params.selectedExports || '').replace('999', selected.length));
            BLUtils.enable('#automatic_export_activate_button, #automatic_export_deactivate_button, #automatic_export_delete_button', selected.length > 0);
            BLUtils.enable('#automatic_export_filesbyid_button', selected.length === 1);
        });
        $('#automatic_export_activate_button').on('click', function (event) {
            event.preventDefault();
            send('activate_form');
        });
        $('#automatic_export_deactivate_button').on('click', function (event) {
            event.preventDefault();
            send('deactivate_form');
        });
        $('#automatic_export_filesbyid_button').on('click', function () {
            send('filesbyid_form', true);
        });
        $('#delete_form').on('submit', function () {
            var field = $(this).find('[name=text]');
            if (!field.length) {
                field = $('<input type="hidden" name="text">').appendTo(this);
            }
            field.val(ids().join(','));
        });
    });
}(jQuery));
