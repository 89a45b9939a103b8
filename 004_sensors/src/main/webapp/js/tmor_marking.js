// Draws a brick's values as points on which the user marks single points by clicking (again to
// unmark). The generated js/custom_zoom_marking_*.js files call tmorMarkingChart(id, url): url is
// a JSON list of one series {label, color, data: [[time ms, value, value id], ...]}. The ids of
// the marked points, joined by ';', are kept in the input element with the id selectedPoints.
var tmorMarked = [];

function tmorMarkingChart(id, url) {
	window.addEventListener('load', function () {
		var div = document.getElementById(id);
		if (!div) { return; }
		var req = new XMLHttpRequest();
		req.open('GET', url + '?t=' + new Date().getTime());
		req.onload = function () {
			if (req.status == 200) { tmorMarkingDraw(div, JSON.parse(req.responseText)[0]); }
		};
		req.send();
	});
}

function tmorMarkingDraw(div, s) {
	var w = 800, h = 250, pad = 30;
	var canvas = document.createElement('canvas');
	canvas.width = w; canvas.height = h;
	div.appendChild(canvas);
	var g = canvas.getContext('2d');
	var pts = s.data.map(function (p) { return {x: Number(p[0]), y: Number(p[1]), id: p[2]}; });
	if (pts.length == 0) { div.appendChild(document.createTextNode('no data')); return; }
	var xs = pts.map(function (p) { return p.x; }), ys = pts.map(function (p) { return p.y; });
	var x0 = Math.min.apply(null, xs), x1 = Math.max.apply(null, xs);
	var y0 = Math.min.apply(null, ys), y1 = Math.max.apply(null, ys);
	pts.forEach(function (p) {
		p.cx = pad + (p.x - x0) / ((x1 - x0) || 1) * (w - 2 * pad);
		p.cy = h - pad - (p.y - y0) / ((y1 - y0) || 1) * (h - 2 * pad);
	});
	var draw = function () {
		g.clearRect(0, 0, w, h);
		g.strokeStyle = g.fillStyle = '#000';
		g.strokeRect(pad, pad, w - 2 * pad, h - 2 * pad);
		g.fillText(y1, 2, pad + 4);
		g.fillText(y0, 2, h - pad);
		g.fillText(s.label, pad, pad - 8);
		pts.forEach(function (p) {
			var marked = tmorMarked.indexOf(p.id) >= 0;
			g.fillStyle = marked ? '#FF0000' : s.color;
			g.fillRect(p.cx - (marked ? 4 : 2), p.cy - (marked ? 4 : 2), marked ? 8 : 4, marked ? 8 : 4);
		});
	};
	canvas.addEventListener('click', function (e) {
		var r = canvas.getBoundingClientRect(), mx = e.clientX - r.left, my = e.clientY - r.top, best = null, d = 1e9;
		pts.forEach(function (p) {
			var dd = (p.cx - mx) * (p.cx - mx) + (p.cy - my) * (p.cy - my);
			if (dd < d) { d = dd; best = p; }
		});
		if (best == null) { return; }
		var i = tmorMarked.indexOf(best.id);
		if (i >= 0) { tmorMarked.splice(i, 1); } else { tmorMarked.push(best.id); }
		document.getElementById('selectedPoints').value = tmorMarked.join(';');
		draw();
	});
	draw();
}

// Posts the form fields to the page's servlet, then shows the brick again.
function tmorPostMarked(servlet, form, brick) {
	var req = new XMLHttpRequest();
	req.open('POST', servlet);
	req.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
	req.onload = function () { window.location = servlet + '?selectedSensor=' + encodeURIComponent(brick); };
	req.send(form);
}
