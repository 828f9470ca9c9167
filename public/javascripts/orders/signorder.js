/*
 * Signing orders (views.html.orders.signorder). While the page is open a web socket to
 * Sent.signPaymentsController holds the orders (websocketRequest: user and the orders with their
 * payment ids); when the page is left without signing, the server unlocks the payments and drops
 * the order files. Sending the sign form first says "COMMIT". Several orders are shown one at a
 * time (bank_order_i, back and next buttons, signorder_page); signing is possible once all have
 * been seen. With "check recipients" (VoP, useVop[i]) the submit button and texts are shown
 * instead of the sign button.
 */
(function ($) {
    'use strict';
    var params = BLUtils.params(document.currentScript);
    var printUrls = params.printUrls || [];
    var count = printUrls.length;
    var socket = null;
    var committed = false;

    $(function () {
        var current = 0;
        var seen = {0: true};
        var warning = $('#signorder_warning');
        warning.toggleClass('d-none', !warning.text().trim());

        function vop() {
            return $('input[type=checkbox][name^="useVop"]:checked').length > 0;
        }

        function update() {
            for (var i = 0; i < count; i++) {
                $('#bank_order_' + i).toggleClass('hidden', i !== current);
                var useVop = $('input[type=checkbox][name="useVop[' + i + ']"]').is(':checked');
                $('#paymentType_' + i).closest('.bl-form-text').toggleClass('hidden', useVop && $('#paymentType_' + i + '_vop').length > 0);
                $('#paymentType_' + i + '_vop').closest('.bl-form-text').toggleClass('hidden', !useVop);
            }
            $('#signorder_page').text(String(params.pageTitle || '').replace('999', current + 1));
            BLUtils.enable('#signorder_show_last_button', current > 0);
            BLUtils.enable('#signorder_show_next_button', current < count - 1);
            if (printUrls[current]) {
                $('#signorder_print_button').attr('href', printUrls[current].url);
            }
            var allSeen = Object.keys(seen).length >= count && !(socket && socket.closedEarly);
            var withVop = vop();
            $('#signorder_sign_button').closest('.btn-group').toggleClass('d-none', withVop);
            $('#signorder_sign_vop_button').closest('.btn-group').toggleClass('d-none', !withVop);
            BLUtils.enable('#signorder_sign_button, #signorder_sign_vop_button', allSeen);
            $('#signorder_signmodal_vopHint').prop('hidden', !withVop);
            $('#signorder_signmodal-submit_label').text(withVop ? params.vopButtonLabelSubmit : params.vopButtonLabelSign);
        }

        $('#signorder_show_next_button').on('click', function () {
            if (current < count - 1) {
                current++;
                seen[current] = true;
                update();
            }
        });
        $('#signorder_show_last_button').on('click', function () {
            if (current > 0) {
                current--;
                update();
            }
        });
        $(document).on('change', 'input[type=checkbox][name^="useVop"]', update);

        $(document).on('submit', '#signorder_signmodal_form', function (event) {
            if (!event.isDefaultPrevented() && socket && socket.readyState === WebSocket.OPEN && !committed) {
                committed = true;
                socket.send('COMMIT');
            }
        });

        if (params.websocketUrl && params.websocketRequest) {
            socket = new WebSocket(params.websocketUrl);
            socket.onopen = function () {
                socket.send(JSON.stringify(params.websocketRequest));
            };
            socket.onmessage = function (message) {
                if (message.data === 'ERROR') {
                    warning.removeClass('d-none').text(params.removedMessage || '');
                }
            };
            socket.onclose = function () {
                if (!committed) {
                    socket.closedEarly = true;
                    warning.removeClass('d-none').text(params.removedMessage || '');
                    update();
                }
            };
        }
        update();
    });
}(jQuery));
