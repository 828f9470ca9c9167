/*
 * The entries of a transit trade notification (views.html.awv.awvtransitnotificationform):
 * entries are added from the template and deleted after the question (BLUtils.entryPanels).
 */
(function ($) {
    'use strict';
    $(function () {
        BLUtils.entryPanels('awv_transit');
    });
}(jQuery));
