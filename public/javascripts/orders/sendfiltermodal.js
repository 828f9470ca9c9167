/*
 * The filter dialog of sent files and VEU orders (views.html.orders.sendfiltermodal, dialog
 * data-id): opens again after errors (data-has-errors); of the account lists (one per bank, all
 * named "account") only that of the chosen bank is shown and sent; "reset" empties the fields.
 */
(function ($) {
    'use strict';
    var data = document.currentScript.dataset;
    $(function () {
        var modal = $('#' + data.id);
        function accounts() {
            var bank = modal.find('[name=bank]').val();
            modal.find('select[id^=account-select-]').each(function () {
                var on = bank && this.id === 'account-select-' + bank;
                $(this).prop('disabled', !on).closest('.bl-form-field').toggleClass('d-none', !on);
            });
        }
        modal.find('[name=bank]').on('change', accounts);
        accounts();
        $('#send_filter_reset_button').on('click', function () {
            modal.find('input[type=text], input[type=number], input:not([type])').val('');
            modal.find('select').each(function () {
                this.selectedIndex = 0;
            }).trigger('change');
        });
        if (data.hasErrors === 'true') {
            BLUtils.showModal(modal[0]);
        }
    });
}(jQuery));
