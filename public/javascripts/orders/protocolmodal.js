/*
 * The protocol of a sent order (views.html.orders.protocolmodal). A button or link with
 * data-protocol="<order id>" (or the single checked row of the table data-select) opens
 * protocol_modal; the entries are loaded from data-url (999 stands for the id) and shown as a
 * table (HAC entries) or as text (customer protocol); the print button downloads them as PDF
 * (data-printurl).
 */
(function ($) {
    'use strict';
    var script = document.currentScript;
    var data = script.dataset;

    function show(id) {
        var body = $('#protocol_modal_body').empty();
        $('#protocol_print_button').attr('href', data.printurl.replace('999', id));
        bootstrap.Modal.getOrCreateInstance(document.getElementById('protocol_modal')).show();
        $.getJSON(data.url.replace('999', id)).done(function (result) {
            if (result.error) {
                body.append($('<div class="alert alert-info"></div>').text(result.error));
                return;
            }
            $('#protocol_modal_title').text((result.ordertype || '') + ' ' + (result.orderid || ''));
            if (result.hacs) {
                var table = $('<table class="table table-sm"><tbody></tbody></table>');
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
        }).fail(function () {
            body.append($('<div class="alert alert-danger"></div>').text(data.error));
        });
    }

    $(function () {
        $(document).on('click', '[data-protocol]', function (event) {
            event.preventDefault();
            show($(this).data('protocol'));
        });
        $(document).on('click', '[data-protocol-selection]', function (event) {
            event.preventDefault();
            var ids = BLUtils.selectedIds(data.select.replace(/_select$/, ''));
            if (ids.length === 1) {
                show(ids[0]);
            }
        });
    });
}(jQuery));
