/*
 * Date fields (class bl-datepicker): a text field in the user's date format (data-date-format, e.g.
 * dd.mm.yyyy or mm/dd/yyyy) with a calendar button beside it. The calendar is the browser's own
 * date picker; the chosen day is written back in the field's format. data-date-start-date and
 * data-date-end-date (in the same format) bound the choice; data-date-no-weekend refuses Saturdays
 * and Sundays.
 */
(function ($) {
    'use strict';

    function parse(text, format) {
        if (!text) {
            return null;
        }
        var parts = text.split(/[^0-9]/), order = format.split(/[^a-z]/), d = {};
        for (var i = 0; i < order.length; i++) {
            d[order[i].charAt(0)] = parseInt(parts[i], 10);
        }
        if (!d.d || !d.m || !d.y) {
            return null;
        }
        return new Date(Date.UTC(d.y < 100 ? 2000 + d.y : d.y, d.m - 1, d.d));
    }

    function pad(n) {
        return (n < 10 ? '0' : '') + n;
    }

    function format(date, pattern) {
        return pattern.replace('dd', pad(date.getUTCDate())).replace('mm', pad(date.getUTCMonth() + 1)).replace('yyyy', String(date.getUTCFullYear()));
    }

    function iso(date) {
        return date ? date.toISOString().substring(0, 10) : '';
    }

    function attach(field) {
        var input = $(field);
        if (input.data('bl-datepicker')) {
            return;
        }
        input.data('bl-datepicker', true);
        var pattern = input.data('date-format') || 'yyyy-mm-dd';
        var native = $('<input type="date" class="visually-hidden" tabindex="-1" aria-hidden="true">');
        native.attr('min', iso(parse(input.data('date-start-date'), pattern)));
        native.attr('max', iso(parse(input.data('date-end-date'), pattern)));
        var button = $('<button type="button" class="btn btn-outline-secondary"><span class="fa fa-calendar" aria-hidden="true"></span></button>');
        if (input.prop('disabled') || input.prop('readonly')) {
            button.prop('disabled', true);
        }
        if (!input.parent().hasClass('input-group')) {
            input.wrap('<div class="input-group"></div>');
        }
        input.after(button).after(native);
        button.on('click', function () {
            native.val(iso(parse(input.val(), pattern)));
            if (native[0].showPicker) {
                native[0].showPicker();
            } else {
                native[0].click();
            }
        });
        native.on('change', function () {
            var date = native[0].valueAsDate;
            if (!date) {
                return;
            }
            var day = date.getUTCDay();
            if (input.data('date-no-weekend') && (day === 0 || day === 6)) {
                return;
            }
            input.val(format(date, pattern)).trigger('change');
        });
    }

    $(function () {
        $('.bl-datepicker').each(function () {
            attach(this);
        });
        $(document).on('shown.bs.modal', function (event) {
            $(event.target).find('.bl-datepicker').each(function () {
                attach(this);
            });
        });
    });
}(jQuery));
