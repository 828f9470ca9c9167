/*
 * Changing the type of an AWV notification (views.html.awv.editawvnotification): the dialog
 * awvnotifications_convert_modal offers the other types (data-entrytype is the own one); its
 * button opens the link template with AWVTYPE replaced by the chosen type.
 */
(function ($) {
    'use strict';
    var own = document.currentScript.dataset.entrytype;
    $(function () {
        var select = $('#awvnotifications_convert_select');
        var button = $('#awvnotifications_convert_button');
        select.find('option').each(function () {
            $(this).prop('disabled', this.value === own).prop('hidden', this.value === own);
        });
        if (select.val() === own) {
            select.val(select.find('option:not(:disabled)').first().val());
        }
        function update() {
            button.attr('href', String(button.data('linktemplate')).replace('AWVTYPE', select.val()));
        }
        select.on('change', update);
        update();
    });
}(jQuery));
