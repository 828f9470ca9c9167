/*
 * One or several orders waiting for signatures (views.html.orders.desdetails). Several orders are
 * shown one at a time (des_order_i, desdetails_prev/next_button, desdetails_page); signing or
 * cancelling them all is possible once each has been seen. Save, print and the payment details
 * follow the shown order. The payments of the orders are loaded into their tables
 * (loadPaymentsLink; orders whose data is not here yet are first fetched from the bank,
 * fetchPaymentsLink), a row opens the payment (paymentsLink, 999 order, 888 position); the
 * bank's display file (ticket) is fetched on demand (displayFileLink).
 */
(function ($) {
    'use strict';
    var params = BLUtils.params(document.currentScript);
    var orders = params.orders || [];

    function link(template, id, position) {
        return String(template).replace('999', id).replace('888', position || 0);
    }

    function fillPayments(answer) {
        (answer.orders || []).forEach(function (order) {
            var body = $('#desdetails_payments_table_' + order.id + '_body').empty();
            order.payments.forEach(function (payment, index) {
                if (payment.hidden) {
                    body.append($('<tr><td colspan="6"></td></tr>').find('td').text(params.noPermissionMessage || '').end());
                    return;
                }
                var row = $('<tr role="button"></tr>').addClass(payment.color || '').attr('title', payment.tooltip || null)
                    .attr('data-href', link(params.paymentsLink, order.id, index));
                [payment.account, payment.recipient, payment.recipientAccount, payment.amount, payment.purpose, payment.date].forEach(function (cell, i) {
                    row.append($('<td></td>').text(cell || '').addClass(i === 3 ? 'text-right' : i === 4 ? 'd-none d-md-table-cell' : i === 5 ? 'd-none d-sm-table-cell' : ''));
                });
                body.append(row);
            });
        });
    }

    function loadPayments(url) {
        return $.getJSON(url).done(fillPayments);
    }

    $(function () {
        var current = 0;
        var seen = {0: true};
        var error = $('#desdetails_error');
        error.toggleClass('d-none', !error.text().trim());
        if (params.showOrder != null && params.showOrder >= 0 && params.showOrder < orders.length) {
            current = params.showOrder;
            seen[current] = true;
        }

        function show() {
            orders.forEach(function (order, i) {
                $('#des_order_' + i).toggleClass('hidden', i !== current);
            });
            var order = orders[current];
            $('#desdetails_page').text(String(params.pageMessage || '').replace('999', current + 1));
            BLUtils.enable('#desdetails_prev_button', current > 0);
            BLUtils.enable('#desdetails_next_button', current < orders.length - 1);
            BLUtils.enable('#des_details_operation_button', Object.keys(seen).length >= orders.length);
            if (order) {
                $('#desdetails_print_button').attr('href', link(params.printLink, order.id));
                $('#des_details_save_button').attr('href', link(params.saveLink, order.id));
                var details = $('#des_details_payment_button').attr('href', link(params.paymentsLink, order.id, 0));
                BLUtils.enable(details, !!order.paymentDataAvailable);
            }
        }

        $('#desdetails_next_button').on('click', function () {
            if (current < orders.length - 1) {
                current++;
                seen[current] = true;
                show();
            }
        });
        $('#desdetails_prev_button').on('click', function () {
            if (current > 0) {
                current--;
                show();
            }
        });

        $('[id^=desdetails_displayfile_]').closest('.bl-form-free').removeClass('d-none');
        $(document).on('click', '[id^=fetch_display_file_button_]', function () {
            var id = this.id.replace('fetch_display_file_button_', '');
            var box = $('#desdetails_displayfile_' + id).text(params.fetchingDisplayFileMessage || '');
            $.get(link(params.displayFileLink, id), null, null, 'text').done(function (text) {
                box.empty().append($('<pre class="bl-pre-ticket"></pre>').text(text));
            });
        });

        $(document).on('click', '[id^=payments_table_fetch_button_]', function () {
            var id = this.id.replace('payments_table_fetch_button_', '');
            $('#desdetails_payments_table_info_' + id).text(params.loadingPaymentsMessage || '');
            loadPayments(String(params.loadPaymentsLink).replace(/[^/]*$/, id));
        });

        var toFetch = orders.filter(function (order) {
            return !order.orderDataPresent && order.orderDataAvailable && order.paymentTypeKnown && $('#desdetails_payments_table_info_' + order.id).length;
        });
        toFetch.forEach(function (order) {
            $('#desdetails_payments_table_info_' + order.id).text(params.fetchingPaymentsMessage || '');
        });
        $.when.apply($, toFetch.map(function (order) {
            return $.get(link(params.fetchPaymentsLink, order.id));
        })).always(function () {
            if ($('[data-loadpayments=true]').length) {
                loadPayments(params.loadPaymentsLink);
            }
        });
        show();
    });
}(jQuery));
