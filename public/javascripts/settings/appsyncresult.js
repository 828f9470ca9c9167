/*
 * The result of syncing with the mobile app (views.html.settings.appsyncresult): the copy button
 * puts its data-tocopy text on the clipboard and then shows data-donetext.
 */
(function ($) {
    'use strict';
    $(function () {
        $('#appsyncresult_copy2clipboard').on('click', function () {
            var button = $(this);
            navigator.clipboard.writeText(String(button.data('tocopy'))).then(function () {
                button.text(button.data('donetext'));
            });
        });
    });
}(jQuery));
