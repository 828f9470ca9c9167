/*
 * The account overview (views.html.cm.cmOverview): in the print and export dialogs the dates are
 * needed only for a period (printradio / exportradio "range"). Selection, dialogs and forms work
 * through blutils.js.
 */
(function ($) {
    'use strict';
    $(function () {
        $('#print_form, #export_form').each(function () {
            var form = $(this);
            function update() {
                var range = form.find('input[type=radio][name$="radio"]:checked').val() === 'range';
                form.find('[name=fromDate], [name=toDate]').prop('disabled', !range).closest('.bl-form-field').toggleClass('d-none', !range);
            }
            form.on('change', 'input[type=radio]', update);
            update();
        });
    });
}(jQuery));
