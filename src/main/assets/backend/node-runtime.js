// The few Node-style globals portal-core.js uses, on the Native helpers PortalEngine binds.
var console = {
    log: function () { Native.log(Array.prototype.join.call(arguments, ' ')); }
};
console.info = console.warn = console.error = console.log;

function setTimeout(callback, delay) { return Native.later(callback, delay || 0); }
function clearTimeout(id) { Native.cancel(id); }

// Text held as bytes in one encoding, read back in another: utf8, latin1, hex or base64.
var Buffer = {
    from: function (text, encoding) {
        return { toString: function (to) { return Native.transcode(String(text), encoding || 'utf8', to || 'utf8'); } };
    }
};
