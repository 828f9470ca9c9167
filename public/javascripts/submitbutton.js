/*
 * A submit button (views.html.submitbutton): while its form is being sent it shows the "working"
 * icon and label (data-icon-template-working, data-label-template-working) and takes no second
 * click. The script tag carries data-base_html_id, the id of the button.
 */
(function ($) {
    'use strict';
    var id = document.currentScript.dataset.base_html_id;
    $(function () {
        var button = $('#' + id);
        button.closest('form').on('submit', function (event) {
            if (event.isDefaultPrevented() || (event.originalEvent && event.originalEvent.submitter && event.originalEvent.submitter !== button[0])) {
                return;
            }
            var icon = $('#' + id + '_icon');
            var label = $('#' + id + '_label');
            icon.removeClass(icon.data('icon-template')).addClass(icon.data('icon-template-working'));
            if (label.data('label-template-working')) {
                label.text(label.data('label-template-working'));
            }
            window.setTimeout(function () {
                button.prop('disabled', true);
            }, 0);
        });
    });
}(jQuery));
