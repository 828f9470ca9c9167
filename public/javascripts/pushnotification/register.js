/*
 * Web push: asks the user once (pushnotification_request_modal) whether this browser shall receive
 * notifications; on yes it registers the service worker (data-serviceworker), subscribes with the
 * server's VAPID key (data-vapidpubkey, Base64) and posts the subscription, Base64url encoded, as
 * "text" of the form user_notification_form (Application.registerUserNotification). Either answer
 * sets the cookie PUSH_NOTIFICATION_ACTIVE, so the question is not asked again.
 */
(function ($) {
    'use strict';
    var script = document.currentScript;

    function remember(value) {
        document.cookie = 'PUSH_NOTIFICATION_ACTIVE=' + value + '; path=/; max-age=31536000; SameSite=Lax';
    }

    function keyBytes(b64) {
        var binary = atob(b64 + '==='.slice((b64.length + 3) % 4));
        return Uint8Array.from(binary, function (c) {
            return c.charCodeAt(0);
        });
    }

    $(function () {
        if (!('serviceWorker' in navigator) || !('PushManager' in window)) {
            return;
        }
        var modal = document.getElementById('pushnotification_request_modal');
        if (!modal) {
            return;
        }
        bootstrap.Modal.getOrCreateInstance(modal).show();
        $('#pushnotification_request_decline').on('click', function () {
            remember('false');
            bootstrap.Modal.getOrCreateInstance(modal).hide();
        });
        $('#pushnotification_request_accept').on('click', function () {
            remember('true');
            bootstrap.Modal.getOrCreateInstance(modal).hide();
            navigator.serviceWorker.register(script.dataset.serviceworker).then(function (registration) {
                return registration.pushManager.subscribe({userVisibleOnly: true, applicationServerKey: keyBytes(script.dataset.vapidpubkey)});
            }).then(function (subscription) {
                var json = JSON.stringify(subscription.toJSON());
                var text = btoa(unescape(encodeURIComponent(json))).replace(/\+/g, '-').replace(/\//g, '_');
                var form = $('#user_notification_form');
                var field = form.find('[name=text]');
                if (!field.length) {
                    field = $('<input type="hidden" name="text">').appendTo(form);
                }
                field.val(text);
                $.post(form.attr('action'), form.serialize());
            }).catch(function () {
                remember('false');
            });
        });
    });
}(jQuery));
