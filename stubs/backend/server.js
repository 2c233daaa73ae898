// Stand-in for the app's backend, run on this machine for the tests and the start (see README):
// the HTTPS API under /mobile/v50 and the Socket.IO server, on 127.0.0.1:8443 only. It answers
// only what the app calls, from dados.json and what the app sent since it started, and writes
// each request and event it takes as one line on standard output.
'use strict';
const fs = require('fs');
const https = require('https');
const path = require('path');
const { Server } = require('socket.io');

const API = '/mobile/v50';
const dados = JSON.parse(fs.readFileSync(path.join(__dirname, 'dados.json'), 'utf8'));
const profissionais = new Map(dados.profissionais.map(p =>
  [String(p.id), { ...p, conectado: false, localizacao: null, logs: [], envios: [] }]));

function log(...partes) {
  console.log(new Date().toISOString(), ...partes);
}

function responde(res, status, corpo) {
  const html = typeof corpo === 'string';
  res.writeHead(status, { 'Content-Type': (html ? 'text/html' : 'application/json') + '; charset=utf-8' });
  res.end(html ? corpo : JSON.stringify(corpo));
}

function le(req) {
  return new Promise((resolve, reject) => {
    let texto = '';
    req.setEncoding('utf8');
    req.on('data', parte => { texto += parte; });
    req.on('end', () => resolve(texto));
    req.on('error', reject);
  });
}

// The professional with this id when the token is his, else undefined.
function autoriza(id, token) {
  const prof = profissionais.get(String(id));
  return prof && prof.token === token ? prof : undefined;
}

function bearer(req) {
  const valor = req.headers.authorization || '';
  return valor.startsWith('Bearer ') ? valor.slice(7) : '';
}

const naoAutorizado = { resultado: false, mensagem: 'Profissional ou token inválido.' };

async function atende(req, res) {
  const url = new URL(req.url, 'https://127.0.0.1');
  const q = url.searchParams;
  const rota = url.pathname.startsWith(API + '/') ? url.pathname.slice(API.length + 1) : null;
  const linha = `${req.method} ${url.pathname}`;

  if (rota === 'configUlrReact' && req.method === 'GET') {
    log(linha, '-> urlReact', dados.urlReact);
    return responde(res, 200, { resultado: true, dados: { urlReact: dados.urlReact } });
  }
  if (rota === 'buscarStatus' && req.method === 'GET') {
    const prof = autoriza(q.get('idProf'), bearer(req));
    log(linha, `idProf=${q.get('idProf')} ->`, prof ? prof.status : 'recusado');
    return responde(res, 200, prof ? { resultado: true, dados: { status: prof.status } } : naoAutorizado);
  }
  if (rota === 'termoApp' && req.method === 'GET') {
    const prof = profissionais.get(String(q.get('idMotoboy')));
    log(linha, `idMotoboy=${q.get('idMotoboy')} ->`, prof ? 'termos' : '404');
    if (!prof) {
      return responde(res, 404, '<!DOCTYPE html><html><body><p>Profissional não encontrado.</p></body></html>');
    }
    return responde(res, 200, `<!DOCTYPE html><html><head><meta charset="utf-8"><title>Termos e condições</title></head>`
      + `<body><h1>Termos e condições de uso</h1><p>${prof.nome}, ao usar o aplicativo você concorda em compartilhar `
      + `sua localização enquanto estiver online.</p></body></html>`);
  }
  if (rota === null || req.method !== 'POST') {
    log(linha, '-> 404');
    return responde(res, 404, { resultado: false, mensagem: 'Não encontrado.' });
  }

  const texto = await le(req);
  if (rota === 'recebeLogsApp.php') {
    const prof = autoriza(q.get('idMotoboy'), q.get('tokenAut'));
    let entradas;
    try {
      entradas = JSON.parse(new URLSearchParams(texto).get('dados'));
    } catch (e) {
      entradas = null;
    }
    if (!prof || !Array.isArray(entradas)) {
      log(linha, `idMotoboy=${q.get('idMotoboy')} ->`, prof ? '400' : '401');
      return responde(res, prof ? 400 : 401, prof ? { resultado: false, mensagem: 'Campo dados inválido.' } : naoAutorizado);
    }
    prof.logs.push(...entradas);
    log(linha, `idMotoboy=${prof.id} dados=${entradas.map(e => e.menu).join(',')}`);
    return responde(res, 200, { resultado: true, mensagem: `${entradas.length} registro(s) recebido(s).`, dados: { status: prof.status } });
  }

  let envio;
  try {
    envio = JSON.parse(texto);
  } catch (e) {
    log(linha, '-> 400');
    return responde(res, 400, { resultado: false, mensagem: 'JSON inválido.' });
  }
  const prof = autoriza(envio.idProf, bearer(req));
  if (!prof) {
    log(linha, `idProf=${envio.idProf} -> 401`);
    return responde(res, 401, naoAutorizado);
  }
  const registro = { endpoint: rota, idServico: envio.idServico, idEndereco: envio.idEndereco, identificador: envio.identificador };
  if (typeof envio.imagem === 'string' && envio.imagem.includes(',')) {
    registro.bytes = Buffer.from(envio.imagem.slice(envio.imagem.indexOf(',') + 1), 'base64').length;
  } else if (typeof envio.codigo === 'string' && envio.codigo !== '') {
    registro.codigo = envio.codigo;
  } else {
    log(linha, `idProf=${prof.id} -> 400`);
    return responde(res, 400, { resultado: false, mensagem: 'Envio sem imagem nem código.' });
  }
  prof.envios.push(registro);
  log(linha, `idProf=${prof.id} identificador=${envio.identificador}`, registro.codigo !== undefined ? `codigo=${registro.codigo}` : `imagem=${registro.bytes} bytes`);
  return responde(res, 200, {
    resultado: true,
    mensagem: registro.codigo !== undefined ? 'Código recebido.' : 'Imagem recebida.',
    dados: { id: prof.envios.length, ...registro }
  });
}

const server = https.createServer({
  key: fs.readFileSync(path.join(__dirname, 'key.pem')),
  cert: fs.readFileSync(path.join(__dirname, 'cert.pem'))
}, (req, res) => {
  atende(req, res).catch(e => {
    log(req.method, req.url.split('?')[0], '-> 500', e.message);
    responde(res, 500, { resultado: false, mensagem: 'Erro interno.' });
  });
});

function evento(socket, nome, faz) {
  socket.on(nome, mensagem => {
    let info;
    try {
      info = typeof mensagem === 'string' ? JSON.parse(mensagem) : mensagem;
    } catch (e) {
      return log('socket', nome, 'JSON inválido');
    }
    const prof = profissionais.get(String(info.idProf));
    if (!prof) {
      return log('socket', nome, `idProf=${info.idProf} desconhecido`);
    }
    log('socket', nome, `idProf=${prof.id}`, faz(prof, info));
  });
}

const io = new Server(server);
io.on('connection', socket => {
  log('socket connect', socket.id);
  evento(socket, 'send-server-app', prof => {
    prof.conectado = true;
    return 'conectado';
  });
  evento(socket, 'newMessageReceived', (prof, info) => {
    prof.localizacao = { lat: info.lat, lng: info.lng, bateria: info.bateria, bateriaNivel: info.bateriaNivel };
    return `lat=${info.lat} lng=${info.lng} bateria=${info.bateria} bateriaNivel=${info.bateriaNivel}`;
  });
  evento(socket, 'prof-offline', prof => {
    prof.status = 'OF';
    prof.conectado = false;
    return 'status=OF';
  });
  socket.on('disconnect', motivo => log('socket disconnect', socket.id, motivo));
});

server.listen(8443, '127.0.0.1', () => log('backend stand-in on https://127.0.0.1:8443'));
