/*
 * The form of an AWV notification (views.html.awv.awvnotificationform). The service code is
 * chosen from its dropdown (select_serviceCode_*, data-servicecode, data-category) or searched
 * while typed (servicecode_search; Awv.serviceCodes, data-params.serviceCodesLink with 999 for the
 * category and SEARCH, lines "code TAB label"); the name of the code is shown below the field
 * (awv_notification_service_name), or the notice that the code is unknown in the category.
 */
(function ($) {
    'use strict';
    var params = BLUtils.params(document.currentScript);

    function url(text) {
        return String(params.serviceCodesLink).replace('999', $('#category').val() || '-1').replace('SEARCH', encodeURIComponent(text));
    }

    $(function () {
        var code = $('#serviceCode');
        var name = $('#awv_notification_service_name');

        function showName() {
            var value = String(code.val() || '').trim();
            if (!value) {
                name.text('');
                return;
            }
            name.text(params.fetchingMessage || '');
            $.get(url(value), null, null, 'text').done(function (answer) {
                var match = String(answer || '').split('\n').map(function (line) {
                    return line.split('\t');
                }).filter(function (fields) {
                    return fields[0] === value;
                })[0];
                if (match) {
                    name.text(match[1] || '');
                } else {
                    var categories = params.categories || {};
                    var category = categories['category' + $('#category').val()];
                    name.text(category ? String(params.unknownServiceCode || '').replace('CATEGORY', category) : (categories.unknown || ''));
                }
            });
        }

        $(document).on('click', '[id^=select_serviceCode_]', function () {
            var link = $(this);
            window.setTimeout(function () {
                $('#category').val(String(link.data('category')));
                code.val(link.data('servicecode'));
                showName();
            }, 0);
        });
        BLUtils.searchBox(code, 'servicecode_search', url, function (line) {
            var fields = line.split('\t');
            return {label: fields[0] + ' - ' + (fields[1] || ''), value: fields[0]};
        }, function (value) {
            code.val(value);
            showName();
        });
        code.on('change', showName);
        $('#category').on('change', showName);
        showName();
    });
}(jQuery));
