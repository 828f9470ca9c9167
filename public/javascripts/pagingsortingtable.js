/*
 * The page size and column settings of a table (views.html.pagingsortingtable). The custom page
 * size goes into the link paging_custom_size_submit (data-paginglink, 999 for the size). The
 * columns dialog (columns_modal) lists the shown columns (columns_used) and the hidden ones
 * (columns_available) by name (data-localizedcolumns); a click moves a column to the other list,
 * except locked ones (data-lockedcolumns, data-lockedcolumnsmessage). The order and visibility
 * go into column_order and column_visibility; reset_columns restores the defaults.
 */
(function ($) {
    'use strict';
    var data = document.currentScript.dataset;
    var names = BLUtils.decode(data.localizedcolumns);
    var locked = BLUtils.decode(data.lockedcolumns);

    $(function () {
        $('#paging_custom_size_input').on('input change', function () {
            var size = parseInt(this.value, 10);
            if (size >= 1 && size <= 1000) {
                $('#paging_custom_size_submit').attr('href', String(data.paginglink).replace('999', size));
            }
        });

        var order, visible;

        function load(orderText, visibilityText) {
            order = String(orderText || '').split(',').filter(function (id) {
                return id !== '';
            });
            var flags = String(visibilityText || '').split(',');
            visible = {};
            order.forEach(function (id) {
                visible[id] = flags[Number(id)] !== '0';
            });
        }

        function badge(id, shown) {
            return $('<button type="button" class="btn btn-sm me-1 mb-1"></button>').addClass(shown ? 'btn-primary' : 'btn-outline-secondary')
                .text(names[id] || id).attr('data-column', id);
        }

        function draw() {
            var used = $('#columns_used').empty();
            var available = $('#columns_available').empty();
            order.forEach(function (id) {
                (visible[id] ? used : available).append(badge(id, visible[id]));
            });
            var flags = [];
            order.forEach(function (id) {
                flags[Number(id)] = visible[id] ? '1' : '0';
            });
            for (var i = 0; i < flags.length; i++) {
                flags[i] = flags[i] || '1';
            }
            $('#column_order').val(order.join(','));
            $('#column_visibility').val(flags.join(','));
        }

        if (!$('#columns_modal').length) {
            return;
        }
        load($('#column_order').val(), $('#column_visibility').val());
        draw();

        $('#columns_used').on('click', '[data-column]', function () {
            var id = String($(this).data('column'));
            if (locked[id] === 1) {
                window.alert(data.lockedcolumnsmessage || '');
                return;
            }
            visible[id] = false;
            draw();
        });
        $('#columns_available').on('click', '[data-column]', function () {
            var id = String($(this).data('column'));
            visible[id] = true;
            order.splice(order.indexOf(id), 1);
            var lastShown = -1;
            order.forEach(function (other, index) {
                if (visible[other]) {
                    lastShown = index;
                }
            });
            order.splice(lastShown + 1, 0, id);
            draw();
        });
        $('#reset_columns').on('click', function () {
            load($('#default_column_order').val(), $('#default_column_visibility').val());
            draw();
        });
    });
}(jQuery));
