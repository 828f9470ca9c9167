/*
 * The orders waiting for signatures (VEU, views.html.orders.desoverview). Rows of des_table end in
 * "_s" when the user can sign them. The checked orders enable sign (all signable), cancel, import
 * as open payments, save and print; they are summed up in selection_info and go as "text" into the
 * sign and cancel forms (with quick signing the password dialogs desoverview_signmodal and
 * desoverview_cancelmodal), as orderIds into the import dialog and into the save and print links.
 * Refresh fetches the overview from the banks (fetchOverviewLink), at start too when fetchNow.
 */
(function ($) {
    'use strict';
    var params = BLUtils.params(document.currentScript);
    var infos = {};
    (params.paymentInfos || []).forEach(function (info) {
        infos[info.id] = info;
    });

    function ids() {
        return BLUtils.numericIds(BLUtils.selectedIds('des_table')).join(',');
    }

    function setField(form, name, value) {
        form = $(form);
        var field = form.find('[name=' + name + ']');
        if (!field.length) {
            field = $('<input type="hidden">').attr('name', name).appendTo(form);
        }
        field.val(value);
    }

    function refresh() {
        $('#buttons_bar_refresh').prop('disabled', true).find('.bl-button-icon').addClass('fa-spin');
        $('#selection_info').removeClass('d-none').text(params.fetchRunningMessage || '');
        $.get(params.fetchOverviewLink).always(function () {
            window.location.href = params.indexLink;
        });
    }

    $(function () {
        $('#desoverview_error').toggleClass('d-none', !$('#desoverview_error').text().trim());
        BLUtils.onSelection('des_table', function (selected) {
            var any = selected.length > 0;
            BLUtils.enable('#sign_buttons_bar_sign', any && selected.every(function (id) {
                return /_s$/.test(id);
            }));
            BLUtils.enable('#sign_buttons_bar_cancel, #import_open_payment_button, #import_open_payment_link', any);
            $('#desoverview_save_button, #desoverview_save_link, #desoverview_print_button, #desoverview_print_link').each(function () {
                var link = $(this);
                if (link.data('linktemplate')) {
                    BLUtils.enable(link, any);
                    link.attr('href', any ? String(link.data('linktemplate')).replace('999', ids()) : null);
                }
            });
            $('#import_open_payment_modal_text_single').prop('hidden', selected.length > 1);
            $('#import_open_payment_modal_text_multi').prop('hidden', selected.length <= 1);
            BLUtils.showSums(params.addDecimalsUrl, BLUtils.numericIds(selected).filter(function (id) {
                return infos[id] && infos[id].amount;
            }).map(function (id) {
                return infos[id].amount + '-' + (infos[id].currency || 'EUR');
            }), '#selection_info', true);
        });

        [['#sign_buttons_bar_sign', 'sign_buttons_bar_sign_form', 'desoverview_signmodal_form'],
            ['#sign_buttons_bar_cancel', 'sign_buttons_bar_cancel_form', 'desoverview_cancelmodal_form']].forEach(function (action) {
            $(action[0]).on('click', function (event) {
                if ($(this).hasClass('disabled')) {
                    return;
                }
                if (params.useQuickSign) {
                    setField('#' + action[2], 'text', ids());
                } else {
                    event.preventDefault();
                    BLUtils.submitWith(action[1], {text: ids()});
                }
            });
        });
        $('#folder_select_form').on('submit', function () {
            setField(this, 'orderIds', ids());
        });
        $('#buttons_bar_refresh').on('click', refresh);
        if (params.fetchNow) {
            refresh();
        }
    });
}(jQuery));
