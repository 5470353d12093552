-- Stand-in for the log database (a SQL Server holding the log service's procedures): its tables
-- and its four procedures as PostgreSQL tables and PL/pgSQL functions, loaded by logdb.sh.
set client_min_messages = warning;

create table if not exists aplicacao (
  codaplicacao serial primary key,
  nomeaplic varchar(100) not null,
  instancia integer not null,
  endip varchar(50) not null,
  codificacao integer not null,
  unique (nomeaplic, instancia, endip));

create table if not exists categoria (
  codcategoria serial primary key,
  nomecategoria varchar(100) not null unique);

create table if not exists mensagem_log (
  codaplicacao integer not null references aplicacao,
  codcategoria integer not null references categoria,
  controle integer not null,
  nomearquivo varchar(255) not null,
  datahora varchar(17) not null,
  tipo integer not null,
  codretorno varchar(10) not null,
  nomebeans varchar(100) not null,
  mensagem text not null);

-- A transmissao em andamento de cada aplicacao e categoria: arquivo e posicao da proxima mensagem
create table if not exists transmissao (
  codaplicacao integer not null,
  codcategoria integer not null,
  nomearquivo varchar(255) not null,
  controle integer not null,
  primary key (codaplicacao, codcategoria));

-- Registra a aplicacao e a categoria na primeira vez e devolve sempre os mesmos codigos
create or replace function sp_IdentificaAplicacao(p_nomeaplic varchar, p_categoria varchar,
    p_instancia integer, p_endip varchar, p_codificacao integer)
returns table (cod_aplicacao integer, cod_categoria integer) as $$
begin
  insert into aplicacao (nomeaplic, instancia, endip, codificacao)
    values (p_nomeaplic, p_instancia, p_endip, p_codificacao) on conflict do nothing;
  insert into categoria (nomecategoria) values (p_categoria) on conflict do nothing;
  return query select a.codaplicacao, c.codcategoria from aplicacao a, categoria c
    where a.nomeaplic = p_nomeaplic and a.instancia = p_instancia and a.endip = p_endip
      and c.nomecategoria = p_categoria;
end $$ language plpgsql;

-- Devolve sempre uma linha: o arquivo e a posicao da transmissao em andamento, ou NULL e 0
create or replace function sp_IniciaTX(p_codaplicacao integer, p_codcategoria integer)
returns table (arquivo varchar, posicao integer) as $$
begin
  return query select t.nomearquivo, coalesce(t.controle, 0) from (select 1) u
    left join transmissao t on t.codaplicacao = p_codaplicacao and t.codcategoria = p_codcategoria;
end $$ language plpgsql;

-- Grava a mensagem e guarda (arquivo, controle) como a transmissao em andamento
create or replace function sp_GravaLog(p_codaplicacao integer, p_controle integer,
    p_codcategoria integer, p_nomearquivo varchar, p_datahora varchar, p_tipo integer,
    p_codretorno varchar, p_nomebeans varchar, p_mensagem varchar)
returns void as $$
begin
  insert into mensagem_log (codaplicacao, codcategoria, controle, nomearquivo, datahora, tipo,
      codretorno, nomebeans, mensagem)
    values (p_codaplicacao, p_codcategoria, p_controle, p_nomearquivo, p_datahora, p_tipo,
      p_codretorno, p_nomebeans, p_mensagem);
  insert into transmissao (codaplicacao, codcategoria, nomearquivo, controle)
    values (p_codaplicacao, p_codcategoria, p_nomearquivo, p_controle)
    on conflict (codaplicacao, codcategoria)
    do update set nomearquivo = excluded.nomearquivo, controle = excluded.controle;
end $$ language plpgsql;

-- Encerra a transmissao em andamento
create or replace function sp_FinalizaLog(p_codaplicacao integer, p_codcategoria integer)
returns void as $$
begin
  delete from transmissao where codaplicacao = p_codaplicacao and codcategoria = p_codcategoria;
end $$ language plpgsql;
