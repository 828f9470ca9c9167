/*
 * A payment shown read-only (signed, sent or locked payments): the fields of its form take no
 * input and the buttons of their dropdowns are off.
 */
(function ($) {
    'use strict';
    var form = $(document.currentScript).closest('form');
    $(function () {
        var scope = form.length ? form : $(document);
        scope.find('input[type=text], input:not([type]), textarea').prop('readonly', true);
        scope.find('.input-group .dropdown-toggle, .bl-datepicker ~ button').prop('disabled', true);
    });
}(jQuery));
