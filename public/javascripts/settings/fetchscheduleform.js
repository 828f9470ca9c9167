/*
 * The form of a fetch schedule (views.html.settings.fetchscheduleform): the order type, period
 * and export directory only for free schedules (schedulerType "free", block free-scheduler); the
 * period only when fetching from a period; the user list of the chosen bank only; the weekdays or
 * calendar days (weekOrMonth 0/1) with their "all", "weekdays", "all months" and "quarters"
 * buttons; a daily time or an interval (onceADay); below the export directory the name it gives
 * (data-linktemplate of exportDir-example, FetchSchedule.getExampleExportDir); the BTF button for
 * EBICS 3.0 banks only (data-params.ebics3Banks).
 */
(function ($) {
    'use strict';
    var params = BLUtils.params(document.currentScript);
    var ebics3 = (params.ebics3Banks || []).map(String);

    function check(names, on) {
        names.forEach(function (name) {
            $('input[type=checkbox][name="' + name + '"]:not(:disabled)').prop('checked', on);
        });
    }

    $(function () {
        $('#schedulerType option[value=OPTION_DIVIDER]').prop('disabled', true);

        function update() {
            var bank = String($('#bankId').val());
            $('#free-scheduler').toggleClass('d-none', $('#schedulerType').val() !== 'free');
            $('#fromDate_field').toggleClass('d-none', $('#fromToFetch').val() !== 'true');
            $('select[name^="user["]').each(function () {
                var own = this.name === 'user[' + bank + ']';
                $(this).closest('.bl-form-field').toggleClass('d-none', !own);
            });
            var month = $('#weekOrMonth').val() === '1';
            $('#fetch-rhythm-week').toggleClass('d-none', month);
            $('#fetch-rhythm-month').toggleClass('d-none', !month);
            var daily = $('#onceADay').val() !== 'false';
            $('#fetch-rhythm-daily').toggleClass('d-none', !daily);
            $('#fetch-rhythm-interval').toggleClass('d-none', daily);
            $('#fetchordertype_btf_modify_button').toggleClass('d-none', ebics3.indexOf(bank) < 0);
        }

        $('#select_all_button').on('click', function () {
            check(['monday', 'tuesday', 'wednesday', 'thursday', 'friday', 'saturday', 'sunday'], true);
        });
        $('#select_weekdays_button').on('click', function () {
            check(['monday', 'tuesday', 'wednesday', 'thursday', 'friday'], true);
            check(['saturday', 'sunday'], false);
        });
        $('#select_all_month_button').on('click', function () {
            check([1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12].map(function (m) {
                return 'month' + m;
            }), true);
        });
        $('#select_all_quarter_button').on('click', function () {
            [1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12].forEach(function (m) {
                check(['month' + m], m % 3 === 1);
            });
        });

        var example = $('#exportDir-example');
        function showExample() {
            var pattern = $('#exportDir').val();
            if (!pattern) {
                example.text('');
                return;
            }
            $.get(String(example.data('linktemplate')).replace(/\/?$/, '/') + encodeURIComponent(pattern), null, null, 'text').done(function (text) {
                example.text(String(example.data('successmessage') || '') + text);
            }).fail(function () {
                example.text(example.data('incorrectpatternmessage') || '');
            });
        }
        $('#exportDir').on('change keyup', showExample);
        showExample();

        $('#schedulerType, #fromToFetch, #bankId, #weekOrMonth, #onceADay').on('change', update);
        update();
    });
}(jQuery));
