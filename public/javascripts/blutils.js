/*
 * The behaviour all pages share, driven by data attributes of the markup the views write:
 * - tables (sortingtable): "select all" checkbox, rows with data-href open their page;
 * - buttons with data-form="<form id>" send that form with the ids of the rows checked in the
 *   form's data-table (into its field "text"); data-single="true" allows one row only,
 *   data-all="true" no row (meaning all); 999 in data-confirm stands for the number of rows;
 * - fields of class bl-selection-ids with data-table in a dialog get the checked ids when it opens;
 * - buttons with data-submit="<form id>" send that form; data-confirm asks first;
 * - buttons with data-selection-into="<field id or name>" copy the checked row of data-table into
 *   that field before their dialog opens;
 * - dialogs (.modal) with data-has-error="true" or data-show="true" open with the page;
 * - checkboxes with data-join-into="<field name>" are joined, comma separated, into that field
 *   of their form when it is sent;
 * - data-reset-form="<form id>" empties that form's fields and sends it;
 * - items of a text field's dropdown (.bl-textfield-dropdown-item) put their data-value into the
 *   text field of their input group;
 * - tooltips, and page parameters: BLUtils.params(script) decodes a script tag's data-params
 *   (Base64 JSON), BLUtils.decode any such value;
 * - POST requests by ajax carry the page's CSRF token (header Csrf-Token);
 * - IBAN fields (bl-iban-field) show the IBAN in groups of four; a BIC field whose attribute
 *   autofillFromIbanField names an IBAN field gets the BIC of a German IBAN
 *   (OpenPayments.getBicFromIban).
 * The helpers the page scripts share are returned at the end.
 */
var BLUtils = (function ($) {
    'use strict';

    var lang = (document.currentScript && document.currentScript.dataset.lang) || 'en';
    // the address the program runs under: what precedes /assets/ in this script's address
    var base = document.currentScript ? document.currentScript.getAttribute('src').replace(/\/assets\/.*$/, '') : '';
    var texts = {
        en: {select: 'Please select at least one entry.', single: 'Please select exactly one entry.'},
        de: {select: 'Bitte wählen Sie mindestens einen Eintrag aus.', single: 'Bitte wählen Sie genau einen Eintrag aus.'}
    };

    function text(key) {
        return (texts[lang] || texts.en)[key];
    }

    function selectedIds(tableId) {
        var ids = [];
        $('#' + tableId + ' .bl-row-checkbox:checked').each(function () {
            ids.push(this.value);
        });
        return ids;
    }

    function params(script) {
        var element = typeof script === 'string' ? document.getElementById(script) : script;
        return element ? decode(element.dataset.params) : {};
    }

    function decode(value) {
        if (!value) {
            return {};
        }
        try {
            var binary = atob(value);
            var bytes = new Uint8Array(binary.length);
            for (var i = 0; i < binary.length; i++) {
                bytes[i] = binary.charCodeAt(i);
            }
            return JSON.parse(new TextDecoder('utf-8').decode(bytes));
        } catch (e) {
            return {};
        }
    }

    function csrfToken() {
        return $('input[name=csrfToken]').first().val() || '';
    }

    /* Sends form (element or id) with the given field values, adding hidden fields as needed. */
    function submitWith(form, fields) {
        form = typeof form === 'string' ? $('#' + form) : $(form);
        Object.keys(fields || {}).forEach(function (name) {
            var field = form.find('[name="' + name + '"]');
            if (!field.length) {
                field = $('<input type="hidden">').attr('name', name).appendTo(form);
            }
            field.val(fields[name]);
        });
        form.trigger('submit');
    }

    function showModal(id) {
        var element = typeof id === 'string' ? document.getElementById(id) : id;
        if (element) {
            bootstrap.Modal.getOrCreateInstance(element).show();
        }
    }

    function hideModal(id) {
        var element = typeof id === 'string' ? document.getElementById(id) : id;
        if (element) {
            bootstrap.Modal.getOrCreateInstance(element).hide();
        }
    }

    /* Enables or disables buttons and links (class "disabled" and the disabled property). */
    function enable(selector, on) {
        $(selector).toggleClass('disabled', !on).prop('disabled', !on).attr('aria-disabled', on ? null : 'true');
    }

    /* Calls fn(ids) now and whenever the checked rows of table tableId change. */
    function onSelection(tableId, fn) {
        var timer = null;
        $(document).on('change', '#' + tableId + ' .bl-row-checkbox', function () {
            // "select all" changes every row at once: answer once
            window.clearTimeout(timer);
            timer = window.setTimeout(function () {
                fn(selectedIds(tableId));
            }, 0);
        });
        $(function () {
            fn(selectedIds(tableId));
        });
    }

    /* Links with data-linktemplate get 999 replaced by the ids (comma separated); none: disabled. */
    function linkIds(selector, ids) {
        $(selector).each(function () {
            var link = $(this);
            if (link.data('linktemplate')) {
                enable(link, ids.length > 0);
                link.attr('href', ids.length ? String(link.data('linktemplate')).replace('999', ids.join(',')) : null);
            }
        });
    }

    /* The number part of row ids such as "42_c". */
    function numericIds(ids) {
        return ids.map(function (id) {
            return parseInt(id, 10);
        }).filter(function (id) {
            return !isNaN(id);
        });
    }

    /*
     * Shows in target the count and sums of amounts ("12.50-EUR", Application.addSumsWithCurrencyDecimals
     * at url); nothing when amounts is empty. files chooses the text for files.
     */
    function showSums(url, amounts, target, files) {
        target = $(target);
        if (!amounts.length || !url) {
            target.addClass('d-none').text('');
            return;
        }
        $.ajax({url: url, type: 'POST', contentType: 'application/json', data: JSON.stringify({data: amounts}), dataType: 'json'}).done(function (answer) {
            target.removeClass('d-none').text(files ? answer.sumFiles : answer.sum);
        }).fail(function () {
            target.addClass('d-none');
        });
    }

    /* WebAuthn values: bytes from "1,2,3" or Base64(url) text, and bytes as "1,2,3". */
    function bytesOf(text) {
        if (/^[0-9]+(,[0-9]+)*$/.test(text)) {
            return new Uint8Array(text.split(',').map(Number));
        }
        var b64 = text.replace(/-/g, '+').replace(/_/g, '/');
        var binary = atob(b64 + '==='.slice((b64.length + 3) % 4));
        return Uint8Array.from(binary, function (c) {
            return c.charCodeAt(0);
        });
    }

    function listOf(buffer) {
        return Array.prototype.join.call(new Uint8Array(buffer), ',');
    }

    /*
     * Asks the security key to sign the challenge of params (WebAuthnData.loadJsParameters) and
     * writes credentialId, authenticatorData, clientDataJSON and signature into fields named so in
     * form. Returns a promise.
     */
    function webAuthnSign(params, form) {
        return navigator.credentials.get({
            publicKey: {
                challenge: bytesOf(params.challenge),
                allowCredentials: (params.allowCredentials || []).map(function (c) {
                    return {type: 'public-key', id: bytesOf(c.id)};
                }),
                userVerification: 'discouraged',
                timeout: 120000
            }
        }).then(function (credential) {
            var values = {
                credentialId: credential.id,
                authenticatorData: listOf(credential.response.authenticatorData),
                clientDataJSON: listOf(credential.response.clientDataJSON),
                signature: listOf(credential.response.signature)
            };
            Object.keys(values).forEach(function (name) {
                var field = $(form).find('[name="' + name + '"]');
                if (!field.length) {
                    field = $('<input type="hidden">').attr('name', name).appendTo(form);
                }
                field.val(values[name]);
            });
        });
    }

    function appUrl(path) {
        return base + path;
    }

    /* An amount as the user typed it ("1.234,56" or "1,234.56") as plain decimal text ("1234.56"). */
    function plainAmount(text) {
        text = String(text || '').replace(/[\s']/g, '');
        var comma = text.lastIndexOf(','), dot = text.lastIndexOf('.');
        if (comma > dot) {
            text = text.replace(/\./g, '').replace(',', '.');
        } else {
            text = text.replace(/,/g, '');
        }
        return text;
    }

    /* A plain decimal ("1234.5") in the user's language, with two decimals. */
    function localAmount(value) {
        var number = Number(value);
        if (isNaN(number)) {
            return '';
        }
        return number.toLocaleString(lang, {minimumFractionDigits: 2, maximumFractionDigits: 2});
    }

    /*
     * Suggestions below a text field: while the user types, url(text) is fetched; each line of the
     * answer that parse(line) turns into {label, value} becomes an entry of the list box (a
     * searchBox, element id boxId); choosing one calls choose(value).
     */
    function searchBox(input, boxId, url, parse, choose) {
        input = $(input);
        var box = $('#' + boxId);
        var timer = null;
        if (!input.length || !box.length) {
            return;
        }
        input.on('input', function () {
            window.clearTimeout(timer);
            var text = input.val().trim();
            if (text.length < 2) {
                box.addClass('d-none').empty();
                return;
            }
            timer = window.setTimeout(function () {
                $.get(url(text), null, null, 'text').done(function (answer) {
                    box.empty();
                    String(answer || '').split('\n').forEach(function (line) {
                        var entry = line.trim() ? parse(line) : null;
                        if (entry) {
                            $('<a href="#" class="list-group-item list-group-item-action"></a>').text(entry.label).data('value', entry.value).appendTo(box);
                        }
                    });
                    box.toggleClass('d-none', box.children().length === 0);
                });
            }, 300);
        });
        box.on('mousedown', 'a', function (event) {
            event.preventDefault();
            box.addClass('d-none');
            choose($(this).data('value'));
        });
        input.on('blur', function () {
            window.setTimeout(function () {
                box.addClass('d-none');
            }, 200);
        });
    }

    /*
     * Registers a security key: options as Yubikeys.buildWebAuthnScript gives them (challenge, rp,
     * user.id as comma separated bytes); credentialId, attestationObject and clientDataJSON are
     * written into fields named so in form. Returns a promise.
     */
    function webAuthnRegister(options, form) {
        return navigator.credentials.create({
            publicKey: {
                challenge: bytesOf(options.challenge),
                rp: options.rp,
                user: {id: bytesOf(options.user.id), name: options.user.name, displayName: options.user.displayName},
                pubKeyCredParams: [{type: 'public-key', alg: -7}, {type: 'public-key', alg: -257}],
                attestation: 'none',
                timeout: 120000
            }
        }).then(function (credential) {
            $(form).find('[name=attestationObject]').val(listOf(credential.response.attestationObject));
            $(form).find('[name=clientDataJSON]').val(listOf(credential.response.clientDataJSON));
            $(form).find('[name=credentialId]').val(credential.id);
        });
    }

    /*
     * Repeated entry panels of a form (prefix e.g. "awv_dirinv"): panels <prefix>_entry_panel_<n>
     * with fields entries[<n>].*, a hidden template with n = XXXX (<prefix>_entry_panel_template, its
     * fields are not sent), <prefix>_add_entry_button adds a copy, <prefix>_entry_panel_delete_<n>
     * asks in <prefix>_entry_delete_modal and removes it; the titles (data-template, 999) are
     * numbered again.
     */
    function entryPanels(prefix) {
        var template = $('#' + prefix + '_entry_panel_template');
        var area = $('#' + prefix + '_entries_area');
        var toDelete = null;
        template.find('input, select, textarea').prop('disabled', true);

        function renumber() {
            area.find('[id^=' + prefix + '_entry_panel_]').filter('.card').each(function (index) {
                var title = $(this).find('[data-template]');
                title.text(String(title.data('template')).replace('999', index + 1));
            });
        }

        $('#' + prefix + '_add_entry_button').on('click', function () {
            var next = 0;
            area.find('[name^="entries["]').each(function () {
                var n = parseInt(this.name.replace(/^entries\[(\d+)\].*$/, '$1'), 10);
                if (n >= next) {
                    next = n + 1;
                }
            });
            var copy = template.children().clone();
            copy.find('*').addBack().each(function () {
                var element = this;
                ['id', 'name', 'for'].forEach(function (attribute) {
                    var value = element.getAttribute(attribute);
                    if (value && value.indexOf('XXXX') >= 0) {
                        element.setAttribute(attribute, value.replace(/XXXX/g, String(next)));
                    }
                });
            });
            copy.find('input, select, textarea').prop('disabled', false);
            area.append(copy);
            renumber();
        });
        $(document).on('click', '[id^=' + prefix + '_entry_panel_delete_]', function () {
            toDelete = $('#' + this.id.replace('_entry_panel_delete_', '_entry_panel_'));
            showModal(prefix + '_entry_delete_modal');
        });
        $('#' + prefix + '_entry_delete_ok_button').on('click', function () {
            if (toDelete) {
                var row = toDelete.closest('.bl-form-free');
                (row.length && row.closest('#' + prefix + '_entries_area').length ? row : toDelete).remove();
                toDelete = null;
                renumber();
            }
            hideModal(prefix + '_entry_delete_modal');
        });
    }

    $.ajaxSetup({
        beforeSend: function (xhr, settings) {
            if (!/^(GET|HEAD|OPTIONS)$/i.test(settings.type)) {
                xhr.setRequestHeader('Csrf-Token', csrfToken());
            }
        }
    });

    function confirmed(element, count) {
        var question = $(element).data('confirm');
        return !question || window.confirm(count ? String(question).replace('999', count) : question);
    }

    function fieldOf(form, name) {
        var field = form.find('[name="' + name + '"]');
        return field.length ? field : $('#' + name);
    }

    $(function () {
        $(document).on('change', '.bl-select-all', function () {
            $(this).closest('table').find('.bl-row-checkbox:not(:disabled)').prop('checked', this.checked).trigger('change');
        });

        $(document).on('click', 'tr[data-href] td', function (event) {
            if ($(event.target).closest('a, button, input, select, label, .bl-checkbox-cell').length) {
                return;
            }
            window.location.href = $(this).closest('tr').data('href');
        });

        $(document).on('click', '[data-form]', function (event) {
            event.preventDefault();
            var form = $('#' + $(this).data('form'));
            if (!form.length) {
                return;
            }
            var table = form.data('table');
            var count = 0;
            if (table) {
                var ids = selectedIds(table);
                count = ids.length;
                if (ids.length === 0 && !$(this).data('all')) {
                    window.alert(text('select'));
                    return;
                }
                if ($(this).data('single') && ids.length !== 1) {
                    window.alert(text('single'));
                    return;
                }
                form.find('.bl-selection-ids').val(ids.join(','));
            }
            if (confirmed(this, count)) {
                form.trigger('submit');
            }
        });

        $(document).on('click', '[data-submit]', function (event) {
            event.preventDefault();
            if (confirmed(this)) {
                $('#' + $(this).data('submit')).trigger('submit');
            }
        });

        $(document).on('click', 'a[data-confirm]:not([data-form]):not([data-submit])', function (event) {
            if (!confirmed(this)) {
                event.preventDefault();
            }
        });

        $(document).on('click', '[data-selection-into]', function (event) {
            var ids = selectedIds($(this).data('table'));
            if (ids.length === 0 || ($(this).data('single') && ids.length !== 1)) {
                event.preventDefault();
                event.stopImmediatePropagation();
                window.alert(text(ids.length === 0 ? 'select' : 'single'));
                return;
            }
            var name = $(this).data('selection-into');
            var field = $('#' + name);
            (field.length ? field : $('[name="' + name + '"]')).val(ids[0]);
        });

        $(document).on('submit', 'form', function () {
            var form = $(this);
            var names = {};
            form.find('[data-join-into]').each(function () {
                names[$(this).data('join-into')] = true;
            });
            Object.keys(names).forEach(function (name) {
                var values = [];
                form.find('[data-join-into="' + name + '"]:checked').each(function () {
                    values.push(this.value);
                });
                fieldOf(form, name).val(values.join(','));
            });
        });

        $(document).on('click', '[data-reset-form]', function () {
            var form = $('#' + $(this).data('reset-form'));
            form.find('input[type=text], input[type=number], input[type=date], textarea').val('');
            form.find('input[type=checkbox]').prop('checked', false);
            form.find('select').each(function () {
                this.selectedIndex = 0;
            });
            form.trigger('submit');
        });

        $(document).on('click', '.bl-textfield-dropdown-item', function (event) {
            event.preventDefault();
            $(this).closest('.input-group').find('input[type=text], input:not([type])').first().val($(this).data('value')).trigger('change');
        });

        $(document).on('show.bs.modal', '.modal', function () {
            $(this).find('.bl-selection-ids[data-table]').each(function () {
                $(this).val(selectedIds($(this).data('table')).join(','));
            });
        });

        $('.modal[data-has-error="true"], .modal[data-show="true"]').each(function () {
            bootstrap.Modal.getOrCreateInstance(this).show();
        });

        $(document).on('change', '.bl-iban-field', function () {
            var value = this.value.replace(/\s/g, '').toUpperCase();
            if (/^[A-Z]{2}[0-9]{2}/.test(value)) {
                this.value = value.replace(/(.{4})(?=.)/g, '$1 ');
            }
        });

        $('input[autofillfromibanfield]').each(function () {
            var bic = $(this);
            $('#' + bic.attr('autofillfromibanfield')).on('change', function () {
                var iban = this.value.replace(/\s/g, '');
                if (!/^DE/i.test(iban) || (bic.val() && !bic.data('autofilled')) || bic.prop('readonly')) {
                    return;
                }
                $.get(appUrl('/openpayments/bicfromiban'), {iban: iban.toUpperCase()}, null, 'text').done(function (answer) {
                    bic.val(answer).data('autofilled', true).trigger('change');
                });
            });
            bic.on('input', function () {
                bic.data('autofilled', false);
            });
        });

        $('[data-bs-toggle="tooltip"], [data-toggle="tooltip"]').each(function () {
            bootstrap.Tooltip.getOrCreateInstance(this);
        });
    });

    return {
        params: params, decode: decode, selectedIds: selectedIds, numericIds: numericIds, linkIds: linkIds, onSelection: onSelection,
        enable: enable, submitWith: submitWith, showModal: showModal, hideModal: hideModal, showSums: showSums,
        csrfToken: csrfToken, bytesOf: bytesOf, listOf: listOf, webAuthnSign: webAuthnSign, webAuthnRegister: webAuthnRegister, entryPanels: entryPanels, text: text, lang: lang,
        appUrl: appUrl, plainAmount: plainAmount, localAmount: localAmount, searchBox: searchBox
    };
}(jQuery));
