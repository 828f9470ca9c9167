/*
 * The export directory of PDF statements (views.html.cm.pdfstatementsexportform): below the
 * pattern the name it gives is shown (PDFStatements.getExampleFileName, data-example-url with
 * PATTERN); a refused pattern shows the server's answer.
 */
(function ($) {
    'use strict';
    var url = document.currentScript.dataset.exampleUrl;
    $(function () {
        var example = $('#pattern_example');
        function show() {
            var pattern = $('#pattern').val();
            if (!pattern) {
                example.text('');
                return;
            }
            $.get(String(url).replace('PATTERN', encodeURIComponent(pattern)), null, null, 'text').done(function (text) {
                example.text(text);
            }).fail(function (xhr) {
                example.text(xhr.responseText || '');
            });
        }
        $('#pattern').on('change keyup', show);
        show();
    });
}(jQuery));
