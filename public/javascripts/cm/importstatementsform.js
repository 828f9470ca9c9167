/*
 * Importing statement files (views.html.cm.importstatementsform): the chosen files are listed by
 * name (file-names).
 */
(function ($) {
    'use strict';
    $(function () {
        $('#importFiles').on('change', function () {
            var list = $('#file-names').empty();
            Array.prototype.forEach.call(this.files || [], function (file) {
                list.append($('<li></li>').text(file.name));
            });
        });
    });
}(jQuery));
