/*
 * The fields of a DIKA notification (views.html.awv.awvdikanotificationform): below the purpose
 * the number of characters still free (of its maxlength) is shown.
 */
(function ($) {
    'use strict';
    $(function () {
        var purpose = $('textarea[name=purpose]');
        var max = Number(purpose.attr('maxlength'));
        if (!purpose.length || !max) {
            return;
        }
        var rest = $('<div class="form-text text-end"></div>').insertAfter(purpose);
        function update() {
            rest.text((max - purpose.val().length) + ' / ' + max);
        }
        purpose.on('input', update);
        update();
    });
}(jQuery));
