/*
 * The schedule of a standing order (views.html.payments.periodicparameters): when the first date,
 * interval, count or next date changes, PeriodicPayments.findPeriods (data-findperiodsurl with
 * FIRST, PREVIOUS, NEXT, INTERVAL and 999 for the count) gives the first, next and last dates
 * (tab separated; the next date is missing when there is none), which fill the read-only fields.
 */
(function ($) {
    'use strict';
    var template = document.currentScript.dataset.findperiodsurl;
    $(function () {
        function value(id) {
            return encodeURIComponent($('#' + id).val() || '');
        }
        function update() {
            if (!$('#firstExecution').val() || !$('#executionInterval').val()) {
                return;
            }
            var url = String(template).replace('=FIRST', '=' + value('firstExecution')).replace('=PREVIOUS', '=' + value('previousExecution'))
                .replace('=NEXT', '=' + value('nextExecution')).replace('=INTERVAL', '=' + value('executionInterval'))
                .replace('=999', '=' + (parseInt($('#executionCount').val(), 10) || 0));
            $.get(url, null, null, 'text').done(function (answer) {
                var fields = String(answer).split('\t');
                var next = fields.length >= 3 ? fields[1] : '';
                var last = fields.length >= 3 ? fields[2] : fields[1] || '';
                if (next && $('#nextExecution').prop('readonly')) {
                    $('#nextExecution').val(next);
                }
                $('#lastExecution').val(last);
            });
        }
        $('#firstExecution, #executionInterval, #executionCount, #nextExecution').on('change', update);
    });
}(jQuery));
