/*
 * Shared by the SEPA payment forms, editable or not: the ordering account shows as tooltip the
 * text given for its option (attributes option_<account id>_title of the account field).
 */
(function ($) {
    'use strict';
    $(function () {
        var select = $('#originatorAccountId');
        function title() {
            select.attr('title', select.attr('option_' + select.val() + '_title') || '');
        }
        select.find('option').each(function () {
            var text = select.attr('option_' + this.value + '_title');
            if (text) {
                this.title = text;
            }
        });
        select.on('change', title);
        title();
    });
}(jQuery));
