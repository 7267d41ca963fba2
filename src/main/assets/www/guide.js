// Shared by index.html and saver.html: JSON from the bridge, the clock's time, and the guide's rule.
"use strict";
function parse(s, fallback) { try { var v = JSON.parse(s); return v == null ? fallback : v; } catch (e) { return fallback; } }
function two(n) { return (n < 10 ? "0" : "") + n; }
function hhmm(d) { return two(d.getHours()) + ":" + two(d.getMinutes()); }

// what runs now on a channel: the last entry started before now, else the last one past midnight
function onNow(guide, id) {
  var list = (guide[id] || []).slice().sort(function (a, b) { return a.at < b.at ? -1 : 1; });
  var now = hhmm(new Date()), cur = list[list.length - 1];
  list.forEach(function (p) { if (p.at <= now) cur = p; });
  return cur ? cur.title : "";
}
