/*
 * Editing an open payment (views.html.payments.editpayment): while the page is open in edit mode a
 * web socket to Payments.editPaymentController holds the lock of the payment ({user, payment});
 * when the page is closed the server unlocks it. An empty object now and then keeps the
 * connection alive (the server ignores messages without a user).
 */
(function () {
    'use strict';
    var params = BLUtils.params(document.currentScript);
    if (!params.wsUrl || params.paymentId == null) {
        return;
    }
    var socket = new WebSocket(params.wsUrl);
    socket.onopen = function () {
        socket.send(JSON.stringify({user: params.user, payment: String(params.paymentId)}));
        window.setInterval(function () {
            if (socket.readyState === WebSocket.OPEN) {
                socket.send('{}');
            }
        }, 30000);
    };
}());
