/*
 * An editable SEPA payment (views.html.payments.sepapayment, taxofficepayment). data-params comes
 * from SepaPaymentForm.loadJsParameters:
 * - the recipient (or, for debits with mandates, the mandate) is searched while its name is typed
 *   (recipient_search; Payments.findRecipients, tab separated lines) and chosen entries fill name,
 *   IBAN, BIC and the recipient's other fields; typing another name forgets the chosen recipient;
 * - BICs are searched while the BIC is typed (bic_search);
 * - originators: the account's default originator fills the originator when the account is chosen
 *   (initializeAccountAndOriginator), an originator chosen from the dropdown or the search
 *   (originator_search) fills its data and its default account;
 * - recipients and originators chosen from dropdowns fill the fields from their data attributes.
 */
(function ($) {
    'use strict';
    var params = BLUtils.params(document.currentScript);
    var originators = params.originators || [];

    function tenant() {
        return window.BLPayment ? BLPayment.tenant() : -1;
    }

    function set(id, value, onlyEmpty) {
        var field = $('#' + id);
        if (field.length && value != null && !field.prop('readonly') && !field.prop('disabled') && !(onlyEmpty && field.val())) {
            field.val(value).trigger('change');
        }
    }

    function url(template, text) {
        return String(template).replace('SEARCH', encodeURIComponent(text)).replace('999', tenant()).replace('SERVICE', '');
    }

    function fillOriginator(originator) {
        set('originatorName', originator.name);
        set('creditorId', originator.creditorId);
        if (originator.taxnumber != null) {
            set('reference', originator.taxnumber);
        }
        if (originator.defaultAccountId != null) {
            set('originatorAccountId', String(originator.defaultAccountId));
        }
    }

    function chooseRecipient(fields) {
        $('#recipientId').val(fields[0]);
        set('recipientName', fields[3] || fields[2]);
        set('recipientAccount', fields[4]);
        set('recipientBankCode', fields[5]);
        if (fields[1] === 'SEPA') {
            set('mandateSignDate', fields[6]);
            set('sequenceType', fields[7]);
            set('mandateReference', fields[8]);
            set('purpose', fields[9], true);
            set('recipientCountry', fields[10]);
        } else if (fields[1] === 'MANDATE') {
            set('mandateReference', fields[8]);
            set('mandateSignDate', fields[9]);
            set('purpose', fields[10], true);
            set('sequenceType', fields[12]);
            set('recipientCountry', fields[13]);
        }
        $('#recipientName').data('chosen', $('#recipientName').val());
    }

    $(function () {
        var recipientName = $('#recipientName');
        BLUtils.searchBox(recipientName, 'recipient_search', function (text) {
            return url(params.useMandates ? params.searchMandatesUrl : params.searchRecipientsUrl, text);
        }, function (line) {
            var fields = line.split('\t');
            var account = params.showRecipientWithAccountNumber && fields[4] ? ' (' + fields[4] + ')' : '';
            return {label: (fields[2] || fields[3]) + account, value: fields};
        }, chooseRecipient);
        recipientName.on('input', function () {
            if (recipientName.data('chosen') !== undefined && recipientName.val() !== recipientName.data('chosen')) {
                $('#recipientId').val('');
                recipientName.removeData('chosen');
            }
        });

        BLUtils.searchBox('#recipientBankCode', 'bic_search', function (text) {
            return url(params.bicSearchUrl, text);
        }, function (line) {
            return {label: line, value: line.split(' - ')[0]};
        }, function (bic) {
            set('recipientBankCode', bic);
        });

        BLUtils.searchBox('#originatorName', 'originator_search', function (text) {
            return url(params.searchOriginatorsUrl, text);
        }, function (line) {
            var fields = line.split('\t');
            return {label: fields[1], value: fields};
        }, function (fields) {
            fillOriginator({name: fields[1], creditorId: fields[2] || null, taxnumber: fields[3] || null});
        });

        $('#originatorAccountId').on('change', function () {
            var account = this.value;
            if (!params.initializeAccountAndOriginator || $('#originatorName').val()) {
                return;
            }
            originators.some(function (originator) {
                if (String(originator.defaultAccountId) === account) {
                    set('originatorName', originator.name);
                    set('creditorId', originator.creditorId);
                    return true;
                }
                return false;
            });
        });

        $(document).on('click', '[id^=select_originator_link_]', function () {
            var id = this.id.replace('select_originator_link_', '');
            var originator = originators.filter(function (o) {
                return String(o.id) === id;
            })[0] || {name: $(this).data('name'), taxnumber: $(this).data('taxnumber')};
            fillOriginator(originator);
        });

        $(document).on('click', '[id^=select_recipient_tax_link_], [id^=select_recipient_link_]', function () {
            var link = $(this);
            var known = /_known_/.test(this.id);
            $('#recipientId').val(known ? '' : this.id.replace(/^.*_link_/, ''));
            window.setTimeout(function () {
                set('recipientName', link.data('name'));
                set('recipientAccount', link.data('accountnumber'));
                set('recipientBankCode', link.data('bankcode') || '');
                recipientName.data('chosen', recipientName.val());
            }, 0);
        });
    });
}(jQuery));
