/*
 * Shared by the editable payment forms (views.html.payments.paymentform and the recipient forms):
 * below an amount in a foreign currency (fields amount and currency) the amount in euros is shown,
 * converted by Payments.convertAmount with the exchange rate of data-params.conversionFactors.
 * With several tenants the script tag carries data-foldertenant_<folder id>; BLPayment.tenant()
 * gives the tenant of the chosen target folder (or -1), by which the searches of the payment
 * scripts are limited.
 */
var BLPayment = (function ($) {
    'use strict';
    var script = document.currentScript;
    var params = BLUtils.params(script);
    var factors = {};
    (params.conversionFactors || []).forEach(function (entry) {
        factors[entry.currency] = entry;
    });

    function tenant() {
        var folder = $('#targetFolder').val();
        var value = folder ? script.getAttribute('data-foldertenant_' + folder) : null;
        if (value) {
            return value;
        }
        var select = $('#tenantId');
        return select.length && select.val() ? select.val() : -1;
    }

    function showConversion() {
        var amount = $('#amount');
        var currency = String($('#currency').val() || '').trim().toUpperCase();
        var info = $('#amount_conversion_info');
        if (!info.length) {
            info = $('<div class="form-text" id="amount_conversion_info"></div>').insertAfter(amount.closest('.input-group').length ? amount.closest('.input-group') : amount);
        }
        var value = BLUtils.plainAmount(amount.val());
        if (!currency || currency === 'EUR' || !value || isNaN(Number(value))) {
            info.text('');
            return;
        }
        var entry = factors[currency];
        if (!entry || !entry.factor) {
            info.text(params.conversionNotPossibleMessage || '');
            return;
        }
        $.ajax({
            url: params.convertAmountUrl, type: 'POST', contentType: 'application/json', dataType: 'json',
            data: JSON.stringify({amount: value, conversionFactor: String(entry.factor), convertToEur: 'true'})
        }).done(function (answer) {
            var converted = BLUtils.localAmount(answer.convertedAmount) + ' EUR';
            var text = params.conversionMessage || '';
            info.text(text.indexOf('{0}') >= 0 ? text.replace('{0}', converted).replace('{1}', entry.date || '') : text + ' ' + converted + (entry.date ? ' (' + entry.date + ')' : ''));
        }).fail(function () {
            info.text(params.conversionNotPossibleMessage || '');
        });
    }

    $(function () {
        if ($('#amount').length && $('#currency').length) {
            $('#amount, #currency').on('change', showConversion);
            showConversion();
        }
    });

    return {tenant: tenant};
}(jQuery));
