/*
 * The list of status notifications (views.html.orders.notifications): while the notifications are
 * fetched from the banks (fetch_button), the page says so (data-params.updateMessage).
 */
(function ($) {
    'use strict';
    var params = BLUtils.params(document.currentScript);
    $(function () {
        $('#fetch_button').on('click', function () {
            $(this).addClass('disabled').find('.bl-action-menu-icon').addClass('fa-spin');
            $('.bl-action-menu').after($('<div class="alert alert-info"></div>').text(params.updateMessage || ''));
        });
    });
}(jQuery));
