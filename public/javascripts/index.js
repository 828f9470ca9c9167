/*
 * The start page (views.html.index): with fetchNow the VEU overview is fetched from the banks
 * (Application.fetchDesOverview, fetchOverviewLink) and the count of new orders is shown
 * (newDesOrdersCounterBadge); the VoP notice can be closed (vop_infos_hide); the users filter's
 * reset button switches the filter off (GET of the filter address).
 */
(function ($) {
    'use strict';
    var params = BLUtils.params(document.currentScript);
    $(function () {
        if (params.fetchNow && params.fetchOverviewLink) {
            $.getJSON(params.fetchOverviewLink).done(function (answer) {
                if (answer.numberOfNewDesOrders != null) {
                    $('#newDesOrdersCounterBadge').text(answer.numberOfNewDesOrders);
                }
            });
        }
        $('#vop_infos_hide').on('click', function () {
            $('#vop_infos').addClass('d-none');
        });
        $('#filter_reset_button').on('click', function () {
            window.location.href = $(this).closest('form').attr('action');
        });
    });
}(jQuery));
