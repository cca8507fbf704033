'use strict';

const A = window.Android;
const $ = id => document.getElementById(id);
const pending = {}, views = {}, stack = [];
let seq = 0, introOn = false, dialogDone = null, dialogFocus = null, root = '', item = null, category = '';
let token = 0, current = null, ticket = 0, paused = false, muted = false, full = false, time = 0, duration = 0, cues = [], picked = false;

function h(tag, cls, text) {
  const el = document.createElement(tag);
  if (cls) el.className = cls;
  if (text != null) el.textContent = text;
  return el;
}

function say(id, text) {
  $(id).textContent = text == null ? '' : text;
}

function parse(text) {
  try { return text ? JSON.parse(text) : null; } catch (e) { return null; }
}

function pinError(r) {
  return (r.error || 'PIN incorrecto.') + (r.waitSeconds > 0 ? ` Espera ${r.waitSeconds} s.` : '');
}

function service(request, body, done) {
  const id = 'r' + ++seq;
  pending[id] = done;
  A.service(id, request, JSON.stringify(body));
}

function load(slot, key, request, body, render) {
  views[slot] = key;
  say(slot + 'Msg', '');
  const cached = parse(A.catalogRead(key));
  if (cached) render(cached);
  service(request, body, reply => {
    if (reply.returnValue) A.catalogWrite(key, JSON.stringify(reply));
    if (views[slot] !== key) return;
    if (reply.returnValue) render(reply);
    else say(slot + 'Msg', reply.errorText || 'No se pudo cargar.');
  });
}

function topScreen() {
  return stack[stack.length - 1];
}

function show(name) {
  document.querySelectorAll('.screen').forEach(s => { s.hidden = s.id !== name; });
}

function go(name) {
  if (stack.length) topScreen().focus = document.activeElement;
  stack.push({ name });
  show(name);
  focusFirst();
}

function goBack() {
  const active = document.activeElement;
  if (!$('dialog').hidden) return closeDialog();
  if (active && active.tagName === 'INPUT') return active.blur();
  if (full) return setFull(false);
  if (stack.length < 2) return A.exit();
  if (topScreen().name === 'watch') stopPlayer();
  stack.pop();
  show(topScreen().name);
  const previous = topScreen().focus;
  if (focusables().includes(previous)) previous.focus();
  else focusFirst();
}

function focusables() {
  const scope = $('dialog').hidden ? $(topScreen().name) : $('dialog');
  return Array.from(scope.querySelectorAll('button, input')).filter(el => !el.disabled && el.getClientRects().length);
}

function focusFirst() {
  const first = focusables()[0];
  if (first) first.focus();
  else if (document.activeElement) document.activeElement.blur();
}

function move(key) {
  const list = focusables(), from = document.activeElement, at = list.indexOf(from);
  if (at < 0) return focusFirst();
  const a = from.getBoundingClientRect();
  const across = key === 'ArrowLeft' || key === 'ArrowRight';
  let best = null, bestScore = Infinity;
  list.forEach(el => {
    const b = el.getBoundingClientRect();
    if (el === from || (across && (b.bottom <= a.top || b.top >= a.bottom))) return;
    const gap = { ArrowRight: b.left - a.right, ArrowLeft: a.left - b.right, ArrowDown: b.top - a.bottom, ArrowUp: a.top - b.bottom }[key];
    const offset = across ? Math.abs(b.top + b.bottom - a.top - a.bottom) : Math.abs(b.left + b.right - a.left - a.right);
    if (gap >= -1 && gap + offset < bestScore) {
      best = el;
      bestScore = gap + offset;
    }
  });
  best = best || list[at + (key === 'ArrowRight' || key === 'ArrowDown' ? 1 : -1)];
  if (best) {
    best.focus();
    best.scrollIntoView({ block: 'nearest', inline: 'nearest' });
  }
}

function refill(box, fill) {
  const at = Array.from(box.querySelectorAll('button')).indexOf(document.activeElement);
  box.textContent = '';
  fill(box);
  const next = box.querySelectorAll('button')[at];
  if (next) next.focus();
  if (!focusables().includes(document.activeElement)) focusFirst();
}

function card(title, image, open) {
  const b = h('button', 'card'), img = h('img');
  img.alt = '';
  if (image) img.src = image;
  b.dataset.title = String(title || '').toLowerCase();
  b.append(img, h('span', '', title));
  b.onclick = open;
  return b;
}

function ask(title, labels, done) {
  dialogFocus = document.activeElement;
  dialogDone = done;
  say('dlgTitle', title);
  say('dlgMsg', '');
  const fields = $('dlgFields');
  fields.textContent = '';
  labels.forEach(label => fields.append(Object.assign(h('input'),
    { type: 'password', inputMode: 'numeric', maxLength: 4, autocomplete: 'off', placeholder: label })));
  $('dialog').hidden = false;
  fields.firstChild.focus();
}

function closeDialog() {
  if (document.activeElement) document.activeElement.blur();
  $('dialog').hidden = true;
  if (focusables().includes(dialogFocus)) dialogFocus.focus();
  else focusFirst();
}

$('dlgForm').onsubmit = e => {
  e.preventDefault();
  const error = dialogDone(Array.from($('dlgFields').children, input => input.value));
  if (error) say('dlgMsg', error);
  else closeDialog();
};
$('dlgCancel').onclick = closeDialog;

function clearRows(message) {
  views.home = '';
  $('rows').textContent = '';
  say('homeMsg', message);
}

function openRoot(name, verified) {
  if (name !== root) clearRows('');
  root = name;
  document.querySelectorAll('[data-root]').forEach(b => b.classList.toggle('on', b.dataset.root === name));
  const s = name === 'adult' && !verified ? parse(A.parentalStatus()) || {} : null;
  if (s && !s.configured) return clearRows('Para ver esta sección, crea un PIN en Ajustes.');
  if (s && !s.unlocked) {
    clearRows('Introduce el PIN para acceder.');
    return ask('Introduce el PIN', ['PIN'], ([pin]) => {
      const r = parse(A.parentalVerify(pin)) || {};
      if (!r.ok) return pinError(r);
      openRoot('adult', true);
    });
  }
  load('home', 'home:' + name, 'home', { root: name }, reply => refill($('rows'), box => {
    (reply.rows || []).forEach(row => {
      const section = h('section', 'row'), cards = h('div', 'cards');
      (row.items || []).forEach(it => cards.append(card(it.title, it.cover, () => openDetail(it.id))));
      section.append(h('h2', '', row.title), cards);
      box.append(section);
    });
    filter();
  }));
}

function filter() {
  const query = $('search').value.trim().toLowerCase();
  document.querySelectorAll('#rows .row').forEach(row => {
    const cards = Array.from(row.querySelectorAll('.card'));
    cards.forEach(c => { c.hidden = !c.dataset.title.includes(query); });
    row.hidden = cards.every(c => c.hidden);
  });
}

function openDetail(id) {
  item = null;
  ['dTitle', 'dYear', 'dDesc'].forEach(field => say(field, ''));
  $('dCover').removeAttribute('src');
  go('detail');
  load('detail', 'detail:' + id, 'detail', { id }, reply => {
    item = reply.item || {};
    say('dTitle', item.title);
    say('dYear', item.year);
    say('dDesc', item.description);
    if (item.cover) $('dCover').src = item.cover;
  });
}

function openLive() {
  category = '';
  $('channels').textContent = '';
  say('channelsMsg', '');
  go('live');
  load('cats', 'liveCategories:', 'liveCategories', {}, reply => {
    const list = reply.categories || [];
    refill($('cats'), box => list.forEach(c => {
      const b = h('button', c.id === category ? 'on' : '', c.title);
      b.dataset.id = c.id;
      b.onclick = () => openCategory(c.id);
      box.append(b);
    }));
    if (!category && list.length) openCategory(list[0].id);
  });
}

function openCategory(id) {
  category = id;
  $('cats').querySelectorAll('button').forEach(b => b.classList.toggle('on', b.dataset.id === String(id)));
  $('channels').textContent = '';
  load('channels', 'liveChannels:' + id, 'liveChannels', { category: id }, reply => refill($('channels'), box => {
    (reply.channels || []).forEach(ch => box.append(card(ch.title, ch.logo, () => play(ch.id, ch.title, ''))));
  }));
}

function command(name, data) {
  if (current) A.player(name, current.id, current.token, JSON.stringify(data || {}));
}

function sendRect(visible) {
  if (!current) return;
  const r = $(current.id).getBoundingClientRect();
  command('rect', { visible: visible !== false, x: r.left, y: r.top, w: r.width, h: r.height,
    viewport: window.innerWidth, rotation: 0, radius: current.id === 'player' && !full ? 8 : 0, fit: 'contain' });
}

function startPlayer(id, url) {
  current = { id, token: ++token };
  command('load', { url, volume: 1, muted });
  sendRect();
}

function stopPlayer() {
  ticket++;
  if (full) setFull(false);
  command('stop');
  sendRect(false);
  current = null;
}

function setFull(on) {
  full = on;
  document.body.classList.toggle('full', on);
  $('wFull').classList.toggle('on', on);
  sendRect();
  A.fullscreenOrientation(on);
}

function intro() {
  introOn = true;
  startPlayer('intro', 'https://app.player.example/assets/intro.mp4');
  setTimeout(endIntro, 20000);
}

function endIntro() {
  if (!introOn) return;
  introOn = false;
  stopPlayer();
  $('intro').hidden = true;
  go('home');
  openRoot('movies');
}

function mmss(seconds) {
  const s = Math.max(0, Math.floor(seconds));
  return String(Math.floor(s / 60)).padStart(2, '0') + ':' + String(s % 60).padStart(2, '0');
}

function showCue(text) {
  if ($('cue').textContent === text) return;
  $('cue').textContent = text;
  $('cue').hidden = !text;
}

function seconds(stamp) {
  return stamp.trim().split(/\s/)[0].split(':').reduce((sum, part) => sum * 60 + parseFloat(part.replace(',', '.')), 0);
}

function parseVtt(text) {
  const decoder = h('textarea');
  return text.replace(/\r/g, '').split(/\n{2,}/).map(block => {
    const lines = block.split('\n'), at = lines.findIndex(line => line.includes('-->'));
    if (at < 0) return null;
    const [start, end] = lines[at].split('-->');
    decoder.innerHTML = lines.slice(at + 1).join('\n').replace(/<[^>]*>/g, '');
    return { start: seconds(start), end: seconds(end), text: decoder.value };
  }).filter(Boolean);
}

function play(id, title, subtitles) {
  const mine = ++ticket;
  paused = false;
  time = duration = 0;
  cues = [];
  picked = false;
  ['wTime', 'wError', 'tracks'].forEach(field => say(field, ''));
  say('wTitle', title);
  say('wState', 'Cargando');
  say('wToggle', 'Pausa');
  showCue('');
  go('watch');
  service('stream', { id }, reply => {
    if (mine !== ticket) return;
    if (reply.returnValue) startPlayer('player', reply.stream);
    else say('wError', reply.errorText || 'No se pudo obtener el vídeo.');
  });
  if (subtitles) {
    fetch('/subtitle?url=' + encodeURIComponent(subtitles))
      .then(r => (r.ok ? r.text() : ''))
      .then(text => { if (mine === ticket) cues = parseVtt(text); })
      .catch(() => {});
  }
}

function togglePlay() {
  command(paused ? 'play' : 'pause');
}

function seekBy(delta) {
  time = Math.max(0, time + delta);
  if (duration) time = Math.min(time, duration);
  command('seek', { time });
}

function trackGroup(box, title, name, list, label) {
  if (!list || !list.length) return;
  const bar = h('div', 'bar');
  const add = (text, index, on) => {
    const b = h('button', on ? 'on' : '', text);
    b.onclick = () => {
      command(name, { index });
      if (name === 'subtitle') {
        picked = true;
        showCue('');
      }
      bar.querySelectorAll('button').forEach(x => x.classList.toggle('on', x === b));
    };
    bar.append(b);
  };
  if (name === 'subtitle') add('Sin subtítulos', -1, !list.some(t => t.enabled));
  list.forEach((t, i) => add(label(t) || `Pista ${i + 1}`, i, t.enabled));
  box.append(h('p', '', title), bar);
}

function playerEvent(e) {
  const ev = e.event;
  if (typeof e.paused === 'boolean') paused = e.paused;
  if (e.time >= 0) time = e.time;
  duration = e.duration > 0 ? e.duration : 0;
  say('wToggle', paused ? 'Reproducir' : 'Pausa');
  if (['loadstart', 'waiting', 'seeking'].includes(ev)) say('wState', 'Cargando');
  else if (ev === 'ended') say('wState', 'Terminado');
  else if (['play', 'playing', 'pause', 'seeked', 'canplay'].includes(ev)) say('wState', paused ? 'En pausa' : 'Reproduciendo');
  if (ev === 'timeupdate') {
    say('wTime', mmss(time) + (duration ? ' / ' + mmss(duration) : ''));
    const cue = cues.find(c => time >= c.start && time < c.end);
    if (cues.length && !picked) showCue(cue ? cue.text : '');
  } else if (ev === 'error') {
    say('wError', e.message || 'Error de reproducción.');
  } else if (ev === 'cue') {
    showCue(e.cue || '');
  } else if (ev === 'tracks') {
    const name = t => t.label || t.language;
    refill($('tracks'), box => {
      trackGroup(box, 'Audio', 'audio', e.audio, name);
      trackGroup(box, 'Subtítulos', 'subtitle', e.subtitles, name);
      trackGroup(box, 'Vídeo', 'video', e.video, t => (t.height ? `${t.width}×${t.height}` : t.label || '')
        + (t.bitrate > 0 ? ` · ${Math.round(t.bitrate / 1000)} kbps` : ''));
    });
  }
}

const MEDIA_KEYS = {
  MediaPlayPause: togglePlay,
  MediaPlay: () => command('play'),
  MediaPause: () => command('pause'),
  MediaStop: () => {
    if (full) setFull(false);
    goBack();
  },
  MediaFastForward: () => seekBy(10),
  MediaRewind: () => seekBy(-10)
};

const UPDATE_TEXT = {
  checking: 'Buscando actualizaciones…',
  up_to_date: 'La aplicación está actualizada.',
  available: 'Hay una actualización disponible.',
  error: 'No se pudo buscar actualizaciones.',
  downloading: 'Descargando…',
  downloaded: 'Actualización descargada.',
  download_error: 'Error al descargar.',
  permission: 'Permite instalar aplicaciones desde esta app y vuelve a pulsar Instalar.',
  permission_denied: 'Permiso de instalación denegado.',
  installing: 'Instalando…',
  install_error: 'No se pudo instalar.'
};

function day(value) {
  const d = new Date(value);
  return isNaN(d) ? value : d.toLocaleDateString('es-ES', { day: 'numeric', month: 'long', year: 'numeric' });
}

function renderUpdate(s) {
  const busy = s.state === 'checking' || s.state === 'downloading';
  const downloaded = s.downloaded || s.state === 'downloaded';
  say('updInstalled', s.installedVersion && 'Versión instalada: ' + s.installedVersion);
  say('updState', (UPDATE_TEXT[s.state] || '') + (s.state === 'downloading' ? ` ${s.progress || 0} %` : '')
    + (s.error ? ' ' + s.error : ''));
  say('updInfo', s.version && `Nueva versión: ${s.version}` + (s.publishedAt ? ` · publicada el ${day(s.publishedAt)}` : '')
    + (s.deadline ? ` · fecha límite: ${day(s.deadline)}` : ''));
  $('updRequired').hidden = !s.required;
  $('updCheck').disabled = busy;
  $('updDownload').disabled = busy || !s.version || downloaded;
  $('updInstall').disabled = busy || !downloaded;
}

function renderPin() {
  const s = parse(A.parentalStatus()) || {};
  say('pinStatus', (!s.configured ? 'No hay PIN configurado.' : s.unlocked ? 'PIN configurado, desbloqueado.'
    : 'PIN configurado, bloqueado.') + (s.waitSeconds > 0 ? ` Espera ${s.waitSeconds} s para volver a intentarlo.` : ''));
  $('pinCreate').disabled = !!s.configured;
  $('pinChange').disabled = $('pinDisable').disabled = !s.configured;
  $('pinLock').disabled = !s.unlocked;
  if (root === 'adult' && !s.unlocked) clearRows('Introduce el PIN para acceder.');
}

function pinAction(title, labels, call) {
  ask(title, labels, values => {
    const r = parse(call(values)) || {};
    renderPin();
    if (!r.ok) return pinError(r);
  });
}

function openSettings() {
  renderPin();
  renderUpdate(parse(A.updateState()) || {});
  say('artMsg', 'Almacenamiento de carátulas: ' + (A.artworkStorageReady() ? 'listo.' : 'sin espacio suficiente.'));
  go('settings');
}

$('search').oninput = filter;
document.querySelectorAll('[data-root]').forEach(b => { b.onclick = () => openRoot(b.dataset.root); });
$('liveBtn').onclick = openLive;
$('settingsBtn').onclick = openSettings;
$('exitBtn').onclick = () => A.exit();
$('dPlay').onclick = () => item && play(item.id, item.title, item.subtitles);
$('wToggle').onclick = togglePlay;
$('wBack').onclick = () => seekBy(-10);
$('wFwd').onclick = () => seekBy(10);
$('wMute').onclick = () => {
  muted = !muted;
  command('volume', { volume: 1, muted });
  say('wMute', muted ? 'Activar sonido' : 'Silenciar');
};
$('wFull').onclick = () => setFull(!full);
$('pinCreate').onclick = () => pinAction('Crea un PIN de 4 números', ['PIN nuevo'], ([pin]) => A.parentalCreate(pin));
$('pinChange').onclick = () => pinAction('Cambiar PIN', ['PIN actual', 'PIN nuevo'], ([old, pin]) => A.parentalChange(old, pin));
$('pinDisable').onclick = () => pinAction('Desactivar el PIN', ['PIN actual'], ([pin]) => A.parentalDisable(pin));
$('pinLock').onclick = () => {
  A.parentalLock();
  renderPin();
  focusFirst();
};
$('updCheck').onclick = () => A.update('manual');
$('updDownload').onclick = () => A.update('download');
$('updInstall').onclick = () => A.update('install');
$('speedBtn').onclick = () => A.update('speed');
$('supportBtn').onclick = () => {
  say('supportMsg', '');
  A.supportEmail();
};
$('diagBtn').onclick = () => {
  say('diagMsg', 'Comprobando…');
  service('diagnose', {}, r => {
    const p = r.provider || {}, status = p.status ? ` (estado ${p.status})` : '';
    say('diagMsg', !r.returnValue ? r.errorText : p.reachable ? `Proveedor accesible${status}: ${p.millis} ms.`
      : `Proveedor no accesible${status}. ${p.errorText || ''}`);
  });
};

document.addEventListener('focusin', e => {
  if (e.target.tagName !== 'INPUT') return;
  A.keyboard();
  A.editing(true);
});
document.addEventListener('focusout', e => {
  if (e.target.tagName === 'INPUT') A.editing(false);
});
window.addEventListener('resize', () => sendRect());
window.addEventListener('scroll', () => sendRect(), true);
window.onerror = message => A.log(String(message));

window.AndroidReceiver = {
  service(id, reply) {
    const done = pending[id];
    delete pending[id];
    if (done) done((typeof reply === 'string' ? parse(reply) : reply) || {});
  },
  player(e) {
    if (!current || !e || e.id !== current.id || Number(e.token) !== current.token) return;
    if (current.id === 'player') playerEvent(e);
    else if (e.event === 'ended' || e.event === 'error') endIntro();
  },
  key(name) {
    const active = document.activeElement;
    if (introOn) return endIntro();
    if (topScreen().name === 'watch' && $('dialog').hidden && MEDIA_KEYS[name]) return MEDIA_KEYS[name]();
    if (name.startsWith('Arrow')) return move(name);
    if (name !== 'Enter') return;
    if (focusables().includes(active)) active.click();
    else focusFirst();
  },
  back() {
    if (introOn) endIntro();
    else goBack();
  },
  insets(i) {
    document.body.style.padding = `${i.top || 0}px ${i.right || 0}px ${i.bottom || 0}px ${i.left || 0}px`;
    sendRect();
  },
  subtitles(s) {
    const style = $('cue').style;
    if (s.color) style.color = s.color;
    if (s.background) style.background = s.background;
    if (s.fontScale > 0) style.fontSize = `${1.3 * s.fontScale}em`;
  }
};

window.XuperUpdates = {
  onState(s) {
    renderUpdate(s || {});
  },
  onSpeed(r) {
    say('speedMsg', r.state === 'testing' ? 'Probando…' : r.state === 'complete' ? `${r.mbps} Mbps`
      : r.error || 'No se pudo medir la velocidad.');
  },
  onSupport(ok) {
    if (!ok) say('supportMsg', 'No hay una aplicación de correo instalada.');
  }
};

A.update('check');
intro();
