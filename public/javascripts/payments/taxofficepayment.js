/*
 * Austrian tax office payment (views.html.payments.taxofficepayment): periods (datelines) with fee
 * type, amount and credit or arrear per fee (bl-taxoffice-feeline); of the fee type fields (one per kind of period) the one of the period's kind is shown. "New period" (bl-taxoffice-add-dateline) adds a copy of the template row
 * (index XXXX, whose fields are not sent). Whenever a period or the balance (includeOffsetAmount_*)
 * changes, the amount is the sum of the fees, less a credit or plus an arrear, and the purpose is
 * built by Payments.determineTaxPurpose (data-link).
 */
(function ($) {
    'use strict';
    var link = document.currentScript.dataset.link;

    function pad(n) {
        return (n < 10 ? '0' : '') + n;
    }

    function today() {
        var pattern = String($('[data-date-format]').first().data('date-format') || 'mm/dd/yyyy');
        var d = new Date();
        return pattern.replace('dd', pad(d.getDate())).replace('mm', pad(d.getMonth() + 1)).replace('yyyy', String(d.getFullYear()));
    }

    function value(row, name) {
        var field = row.find('[name$="].' + name + '"]');
        return field.length ? String(field.val() || '') : '';
    }

    function update() {
        var total = 0;
        var datelines = [];
        $('.bl-taxoffice-dateline').not('.bl-dateline-template').each(function () {
            var row = $(this);
            var feelines = [];
            row.find('.bl-taxoffice-feeline').each(function () {
                var line = $(this);
                var text = BLUtils.plainAmount(line.find('[name$="].amount"]').val());
                if (text && !isNaN(Number(text))) {
                    var amount = value(line, 'creditordebit') === 'credit' ? -Number(text) : Number(text);
                    total += amount;
                    feelines.push({feetype: line.find('[name$="].feetype_' + value(row, 'datetype') + '"]').val() || '', amount: String(amount)});
                }
            });
            datelines.push({dateline: {
                type: value(row, 'datetype'), month1: value(row, 'month1'), month2: value(row, 'month2'), quarter: value(row, 'quarter'),
                year: value(row, 'year'), date: value(row, 'date') || today(), datelang: BLUtils.lang, feelines: feelines
            }});
        });
        var offset = Number(BLUtils.plainAmount($('#includeOffsetAmount_amount').val()));
        if ($('#includeOffsetAmount_used').is(':checked') && !isNaN(offset)) {
            total += $('#includeOffsetAmount_type').val() === 'debit' ? offset : -offset;
        }
        $('#amount').val(BLUtils.localAmount(total.toFixed(2)));
        if (!link) {
            return;
        }
        $.ajax({url: link, type: 'POST', contentType: 'application/json', data: JSON.stringify({datelines: datelines}), dataType: 'json'}).done(function (answer) {
            if (answer && answer.purpose != null) {
                $('#purpose').val(answer.purpose);
            }
        });
    }

    $(function () {
        var template = $('.bl-dateline-template');
        if (!template.length) {
            return;
        }
        template.find('input, select, textarea').prop('disabled', true);
        $('#bl-taxoffice-add-dateline').on('click', function () {
            var button = $(this);
            var index = Number(button.attr('data-dateline-index')) || 0;
            var copy = template.clone().removeClass('d-none bl-dateline-template').attr('data-dateline-index', index);
            copy.find('[id], [name], [for]').each(function () {
                var element = this;
                ['id', 'name', 'for'].forEach(function (attribute) {
                    var text = element.getAttribute(attribute);
                    if (text) {
                        element.setAttribute(attribute, text.replace(/XXXX/g, String(index)));
                    }
                });
            });
            copy.find('input, select, textarea').prop('disabled', false);
            copy.insertBefore(template);
            button.attr('data-dateline-index', index + 1);
        });
        $(document).on('change', '.bl-taxoffice-dateline [name$="].datetype"]', function () {
            var row = $(this).closest('.bl-taxoffice-dateline');
            row.find('.bl-feetype').addClass('d-none');
            row.find('.bl-feetype-' + $(this).val()).removeClass('d-none');
        });
        $(document).on('change', '.bl-taxoffice-dateline input, .bl-taxoffice-dateline select, [id^=includeOffsetAmount_]', update);
    });
}(jQuery));
