/*
 * A date comparison of a filter (forms.comparedates): the second date (fieldid + "To") is only
 * needed when the comparator is "between" (data-betweenoption, the ordinal of BETWEEN).
 */
(function ($) {
    'use strict';
    var script = document.currentScript;
    var fieldId = script.dataset.fieldid;
    var between = script.dataset.betweenoption;
    $(function () {
        var comparator = $('#' + fieldId + 'Comparator');
        function update() {
            var show = comparator.val() === between;
            var to = $('#' + fieldId + 'To');
            to.add(to.nextAll('button').first()).add('#' + fieldId + 'Label').toggleClass('d-none', !show);
            to.prop('disabled', !show);
        }
        comparator.on('change', update);
        update();
    });
}(jQuery));
