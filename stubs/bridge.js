// Stand-in for the WebView's JavaScript bridge, added to the page by HomeStart: RCHome / RCSaver
// call the front WebView's real interfaces over HTTP, what Java evaluates in the page is applied
// in order, and the browser's keys reach the front activity as the remote's.
(function () {
  function post(path, body, done) {
    var x = new XMLHttpRequest();
    x.open("POST", path, !!done);
    if (done) x.onload = function () { done(JSON.parse(x.responseText)[0]); };
    x.send(JSON.stringify(body));
    return done ? null : JSON.parse(x.responseText)[0];
  }
  var at = post("/rc/events", {});
  Object.keys(at.bridges).forEach(function (name) {
    var o = window[name] = {};
    at.bridges[name].forEach(function (m) {
      o[m] = function () { return post("/rc/call", { name: name, method: m, args: [].slice.call(arguments) }); };
    });
  });
  (function poll() {
    post("/rc/events", { front: at.front, from: at.count }, function (e) {
      if (e.front !== at.front) { location.replace("/"); return; }
      at.count = e.count;
      e.scripts.forEach(function (s) { (0, eval)(s); });
      setTimeout(poll, 100);
    });
  })();

  var KEYS = { ArrowUp: 19, ArrowDown: 20, ArrowLeft: 21, ArrowRight: 22, Enter: 66, Escape: 4, PageUp: 92, PageDown: 93,
               m: 82, n: 83, s: 84, i: 165, g: 172, t: 170 };
  var repeats = {};
  function key(action, e) {
    var typing = document.activeElement && document.activeElement.tagName === "INPUT";
    var code = /^[0-9]$/.test(e.key) ? 7 + Number(e.key)
        : typing && /^[a-zA-Z]$/.test(e.key) ? 29 + e.key.toLowerCase().charCodeAt(0) - 97
        : typing && e.key === " " ? 62 : KEYS[e.key];
    if (code == null) return;
    repeats[code] = action === 0 && e.repeat ? repeats[code] + 1 : 0;
    if (post("/rc/key", { action: action, code: code, repeat: repeats[code] })) e.preventDefault();
  }
  addEventListener("keydown", function (e) { key(0, e); }, true);
  addEventListener("keyup", function (e) { key(1, e); }, true);
})();
