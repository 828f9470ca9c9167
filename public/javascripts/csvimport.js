/*
 * Assigning the columns of an uploaded CSV file (views.html.payments.paymentcsvimport,
 * recipientsimportcolumns): while the page is open a web socket to the CSV import controller
 * (data-wsurl) holds the id of the uploaded file (data-fileid); the form (data-form) says
 * "COMMIT" before it is sent. When the page is left otherwise, the server deletes the file.
 */
(function ($) {
    'use strict';
    var data = document.currentScript.dataset;
    if (!data.wsurl || !data.fileid) {
        return;
    }
    var socket = new WebSocket(data.wsurl);
    socket.onopen = function () {
        socket.send(String(data.fileid));
        window.setInterval(function () {
            if (socket.readyState === WebSocket.OPEN) {
                socket.send('');
            }
        }, 30000);
    };
    $(function () {
        $(document).on('submit', '#' + data.form, function (event) {
            if (!event.isDefaultPrevented() && socket.readyState === WebSocket.OPEN) {
                socket.send('COMMIT');
            }
        });
    });
}(jQuery));
