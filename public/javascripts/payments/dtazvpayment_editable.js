/*
 * An editable foreign payment (DTAZV, views.html.payments.dtazvpayment). data-params from
 * DtazvPaymentForm.loadJsParameters. Choosing the ordering account (originatorAccountId) fills, for
 * a new payment, its default originator (or the account holder) and the customer number of the
 * account (Payments.findDtazvCustomerNumberForOriginatorAccount); while the recipient's name is
 * typed, matching recipients are offered (recipient_search) and fill the recipient's fields.
 */
(function ($) {
    'use strict';
    var params = BLUtils.params(document.currentScript);

    function set(id, value) {
        var field = $('#' + id);
        if (field.length && value != null && !field.prop('readonly')) {
            field.val(value).trigger('change');
        }
    }

    function fillOriginator(originator) {
        set('originatorName', originator.name);
        set('originatorName2', originator.name2 || '');
        set('originatorStreet', originator.street || '');
        set('originatorTown', originator.town || '');
        set('originatorContact', originator.contact || '');
    }

    $(function () {
        $('#originatorAccountId').on('change', function () {
            var id = this.value;
            var account = (params.accounts || []).filter(function (a) {
                return String(a.accountId) === id;
            })[0];
            if (!account) {
                return;
            }
            if (account.currency && !$('#currency').val()) {
                set('currency', account.currency);
            }
            if (params.initializeAccountAndOriginator || !$('#originatorName').val()) {
                var originator = (params.originators || []).filter(function (o) {
                    return account.defaultOriginator != null && (String(o.id) === String(account.defaultOriginator) || o.name === account.defaultOriginator);
                })[0];
                if (originator) {
                    fillOriginator(originator);
                } else if (account.holder) {
                    set('originatorName', account.holder);
                }
            }
            $.get(String(params.searchOriginatorCustomerNumberUrl).replace('999', id), null, null, 'text').done(function (number) {
                if (number) {
                    set('originatorCustomerNumber', number);
                }
            });
        });

        BLUtils.searchBox('#recipientName', 'recipient_search', function (text) {
            var tenant = window.BLPayment ? BLPayment.tenant() : -1;
            return String(params.searchRecipientsUrl).replace('SEARCH', encodeURIComponent(text)).replace('999', tenant);
        }, function (line) {
            var fields = line.split('\t');
            return {label: fields[2] || fields[3], value: fields};
        }, function (fields) {
            $('#recipientId').val(fields[0]);
            set('recipientName', fields[3]);
            set('recipientAccount', fields[4]);
            set('recipientBankCode', fields[5]);
        });
    });
}(jQuery));
