/*
 * The entries of a direct investment notification (views.html.awv.awvdirinvnotificationform):
 * entries are added from the template and deleted after the question (BLUtils.entryPanels).
 */
(function ($) {
    'use strict';
    $(function () {
        BLUtils.entryPanels('awv_dirinv');
    });
}(jQuery));
