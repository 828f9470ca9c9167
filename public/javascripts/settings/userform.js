/*
 * The form of a user (views.html.settings.userform). "All" and "none" check the banks
 * (banks[<id>], data-banks); per bank the account permissions (accounts[<id>] in
 * bank<id>-accordion-body) are set to yes, no or "from profile"; an account's limit is editable
 * only while its permission is yes. Unchecking a bank at which the user has keys
 * (BLUserForm.banksWithKeys, filled by edituser.js) shows flashRemovingBankDeletesKeys.
 */
var BLUserForm = (function ($) {
    'use strict';
    var data = document.currentScript.dataset;
    var banks = String(data.banks || '').split(',').filter(function (id) {
        return id !== '';
    });
    var state = {banksWithKeys: []};

    function setAccounts(bank, value) {
        $('#bank' + bank + '-accordion-body').find('input[type=radio][name^="accounts["][value="' + value + '"]:not(:disabled)')
            .prop('checked', true).trigger('change');
    }

    function warn() {
        var removed = state.banksWithKeys.some(function (bank) {
            var box = $('input[type=checkbox][name="banks[' + bank + ']"]');
            return box.length && !box.is(':checked');
        });
        $('#flashRemovingBankDeletesKeys').toggleClass('d-none', !removed);
    }

    $(function () {
        $('#select_all_banks, #select_no_banks').on('click', function () {
            var on = this.id === 'select_all_banks';
            banks.forEach(function (bank) {
                $('input[type=checkbox][name="banks[' + bank + ']"]:not(:disabled)').prop('checked', on);
            });
            warn();
        });
        banks.forEach(function (bank) {
            $('#select_all_bank_' + bank).on('click', function () {
                setAccounts(bank, 'true');
            });
            $('#select_none_bank_' + bank).on('click', function () {
                setAccounts(bank, 'false');
            });
            $('#select_default_bank_' + bank).on('click', function () {
                setAccounts(bank, 'default');
            });
        });
        $(document).on('change', 'input[type=radio][name^="accounts["]', function () {
            var id = this.name.replace(/^accounts\[(\d+)\]$/, '$1');
            var limit = $('[name="accountLimits[' + id + ']"]');
            if (limit.length && this.checked && !$(this).prop('disabled')) {
                limit.prop('disabled', this.value !== 'true');
            }
        });
        $(document).on('change', 'input[type=checkbox][name^="banks["]', warn);
        warn();
    });

    return {
        setBanksWithKeys: function (ids) {
            state.banksWithKeys = ids.map(String);
            $(warn);
        }
    };
}(jQuery));
