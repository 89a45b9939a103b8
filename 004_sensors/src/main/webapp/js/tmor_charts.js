// Draws the charts of the pages. The generated js/custom_*.js files call tmorChart(id, url, kind):
// url is a JSON list of series {label, color, data: [[x, y], ...]} in the doc root; kind 'line'
// (x = time in ms) or 'bar' (x = a name). Empty rows ([null, null]) are skipped.
function tmorChart(id, url, kind) {
	window.addEventListener('load', function () {
		var div = document.getElementById(id);
		if (!div) { return; }
		var req = new XMLHttpRequest();
		req.open('GET', url + '?t=' + new Date().getTime());
		req.onload = function () {
			if (req.status == 200) { tmorDraw(div, JSON.parse(req.responseText), kind); }
		};
		req.send();
	});
}

function tmorDraw(div, series, kind) {
	var w = 600, h = 200, pad = 30;
	var canvas = document.createElement('canvas');
	canvas.width = w; canvas.height = h;
	div.appendChild(canvas);
	var g = canvas.getContext('2d');
	var all = [];
	series.forEach(function (s) {
		s.points = s.data.filter(function (p) { return p && p[0] != null && p[1] != null; });
		s.points.forEach(function (p, i) { all.push({x: kind == 'bar' ? i : Number(p[0]), y: Number(p[1])}); });
	});
	if (all.length == 0) { div.appendChild(document.createTextNode('no data')); return; }
	var xs = all.map(function (p) { return p.x; }), ys = all.map(function (p) { return p.y; });
	var x0 = Math.min.apply(null, xs), x1 = Math.max.apply(null, xs) + (kind == 'bar' ? 1 : 0);
	var y0 = Math.min(0, Math.min.apply(null, ys)), y1 = Math.max.apply(null, ys);
	var sx = function (x) { return pad + (x - x0) / ((x1 - x0) || 1) * (w - 2 * pad); };
	var sy = function (y) { return h - pad - (y - y0) / ((y1 - y0) || 1) * (h - 2 * pad); };
	g.strokeStyle = '#000';
	g.strokeRect(pad, pad, w - 2 * pad, h - 2 * pad);
	g.fillStyle = '#000';
	g.fillText(y1, 2, pad + 4);
	g.fillText(y0, 2, h - pad);
	series.forEach(function (s, n) {
		g.strokeStyle = g.fillStyle = s.color;
		g.fillText(s.label, pad + n * 150, pad - 8);
		g.beginPath();
		s.points.forEach(function (p, i) {
			if (kind == 'bar') {
				g.fillRect(sx(i) + 2, sy(Number(p[1])), sx(i + 1) - sx(i) - 4, sy(y0) - sy(Number(p[1])));
				g.fillText(p[0], sx(i) + 2, h - pad + 12);
			} else {
				// a mark at each point, so a series of one point shows too
				g.fillRect(sx(Number(p[0])) - 1, sy(Number(p[1])) - 1, 3, 3);
				if (i == 0) {
					g.moveTo(sx(Number(p[0])), sy(Number(p[1])));
				} else {
					g.lineTo(sx(Number(p[0])), sy(Number(p[1])));
				}
			}
		});
		g.stroke();
	});
}
