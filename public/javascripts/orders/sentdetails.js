/*
 * A sent order (views.html.orders.sentdetails): loads the customer protocol of the order
 * (data-protocol-url, Sent.protocol) into protocol_entries, as a table of HAC entries or as text.
 */
(function ($) {
    'use strict';
    var url = document.currentScript.dataset.protocolUrl;
    $(function () {
        var body = $('#protocol_entries');
        $.getJSON(url).done(function (result) {
            if (result.error) {
                body.append($('<div class="alert alert-info mb-0"></div>').text(result.error));
                return;
            }
            if (result.hacs) {
                var table = $('<table class="table table-sm mb-0"><tbody></tbody></table>');
                result.hacs.forEach(function (hac) {
                    var row = $('<tr></tr>');
                    [hac.time, hac.user, hac.axn, hac.rsn, hac.addtnl].forEach(function (cell) {
                        row.append($('<td></td>').text(cell || ''));
                    });
                    table.find('tbody').append(row);
                });
                body.append(table);
            }
            (result.ptks || []).forEach(function (ptk) {
                body.append($('<pre class="small"></pre>').text(ptk.ptk));
            });
        });
    });
}(jQuery));
