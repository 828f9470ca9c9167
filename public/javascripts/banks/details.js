/*
 * A bank access (views.html.banks.details): the actions of the bar return to the open tab
 * (data-params URLs with TAB); in edit mode choosing the format of statements, advices or
 * transaction files puts that format's default order type for the bank's country
 * (data-params[country].<prefix>DefaultFetchType) into the field <prefix>FetchType.
 */
(function ($) {
    'use strict';
    var params = BLUtils.params(document.currentScript);
    var links = {
        '#edit_button': 'getEditModeUrl', '#htd_button': 'getRefreshUrl', '#reini_button a': 'getIniUrl',
        '#renewkeys_button a': 'getRenewKeysUrl', '#iniletter_button a': 'getShowIniUrl', '#protocol_button a': 'getUpdateProtocolUrl',
        '#lock_button a': 'getLockUrl'
    };
    $(function () {
        $('button[data-bs-toggle="tab"]').on('shown.bs.tab', function () {
            var tab = this.id.replace(/^tab-/, '').replace(/-link$/, '');
            Object.keys(links).forEach(function (selector) {
                if (params[links[selector]]) {
                    $(selector).attr('href', String(params[links[selector]]).replace('TAB', tab));
                }
            });
        });
        if (!params.inEditMode) {
            return;
        }
        $('select[name$="Format"]').on('change', function () {
            var prefix = this.name.replace(/Format$/, '');
            var country = params[$('#countryCode').val()] || params.DE || {};
            var defaults = country[prefix + 'DefaultFetchType'] || {};
            var type = defaults[this.value];
            if (type != null) {
                $('[name="' + prefix + 'FetchType"]').val(type);
            }
        });
    });
}(jQuery));
